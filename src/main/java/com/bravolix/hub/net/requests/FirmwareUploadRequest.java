package com.bravolix.hub.net.requests;

import android.content.Context;
import android.net.Uri;

import com.bravolix.hub.net.Request;

import org.json.JSONObject;

/**
 * Uploads a firmware file (the .hex bytes as the body) for a device type to the server: POST
 * firmware?type=&version=&text=. The server answers {"result": r}; 1 means the firmware was
 * stored. result stays 0 when the answer could not be read.
 */
public class FirmwareUploadRequest extends Request {

    public int result = 0 ;

    public FirmwareUploadRequest(Context c, int type, int version, String versionText, byte[] data) {
        super(c) ;
        query = "firmware?type=" + type + "&version=" + version + "&text=" + Uri.encode(versionText) ;
        method = "POST" ;
        contentType = "application/octet-stream" ;
        body = data ;
    }

    @Override
    public void onResponse() {
        // Runs once the response is in (see RequestManager).
        try {
            result = new JSONObject(responseBody).optInt("result", 0) ;
        }
        catch (Exception e) {
            result = 0 ;
        }
    }
}
