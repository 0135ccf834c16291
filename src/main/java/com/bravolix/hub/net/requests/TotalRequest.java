package com.bravolix.hub.net.requests;

import android.content.Context;

import com.bravolix.hub.app.TotalStatistics;
import com.bravolix.hub.net.Request;

import org.json.JSONObject;

/**
 * Asks the server for the account totals: GET stats/total?user=id. statistics is set when the
 * server answered 200 with a JSON object, and stays null otherwise.
 */
public class TotalRequest extends Request {

    public TotalStatistics statistics = null ;

    public TotalRequest(Context c, long user) {
        super(c) ;
        query = "stats/total?user=" + user ;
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
                new JSONObject(responseBody) ;
                statistics = new TotalStatistics() ;
            }
        }
        catch (Exception e) {
            statistics = null ;
        }
    }
}
