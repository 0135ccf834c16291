package com.bravolix.hub.net.requests;

import android.content.Context;

import com.bravolix.hub.net.Request;

import org.json.JSONObject;

/**
 * Asks the server for the latest firmware of a device type (the hub's port, e.g. 80): GET
 * firmware?type=port. The server answers {"code": version, "label": text}; code stays -1 and
 * label "" when there is no answer to read.
 */
public class FirmwareCheck extends Request {

    public int code = -1 ;

    /** Hides Request.label (the text of a success dialog), which stays empty. */
    public String label = "" ;

    public FirmwareCheck(Context c, int port) {
        super(c) ;
        query = "firmware?type=" + port ;
    }

    @Override
    public boolean shouldSendBody() {
        return false ;
    }

    @Override
    public void onResponse() {
        // Runs once the response is in (see RequestManager).
        try {
            if (responseCode == 200) {
                JSONObject json = new JSONObject(responseBody) ;
                code = json.optInt("code", -1) ;
                label = json.optString("label", "") ;
            }
        }
        catch (Exception e) {
            code = -1 ;
        }
    }
}
