package com.bravolix.hub.net.requests;

import android.content.Context;
import android.net.Uri;

import com.bravolix.hub.app.ProgressData;
import com.bravolix.hub.database.DatabaseHelper;
import com.bravolix.hub.net.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.GregorianCalendar;

/**
 * Asks the server for the report data of a period: GET stats/period?user=&period=&group=&from=
 * (group "week", "month" or left out; from in UTC milliseconds). The server answers
 * {"dates": [ms, ...]} (oldest first); data holds them, or stays null without a 200 answer.
 */
public class PeriodRequest extends Request {

    public ProgressData data = null ;

    protected DatabaseHelper database ;

    public PeriodRequest(Context c, long user, String period, String group, GregorianCalendar from, DatabaseHelper database) {
        super(c) ;
        this.database = database ;
        query = "stats/period?user=" + user + "&period=" + Uri.encode(period)
                + (group != null ? "&group=" + Uri.encode(group) : "")
                + "&from=" + from.getTimeInMillis() ;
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
                JSONArray dates = new JSONObject(responseBody).optJSONArray("dates") ;
                ProgressData d = new ProgressData(database) ;
                d.date.times = new long[dates != null ? dates.length() : 0] ;
                for (int i = 0; i < d.date.times.length; i++) {
                    d.date.times[i] = dates.getLong(i) ;
                }
                data = d ;
            }
        }
        catch (Exception e) {
            data = null ;
        }
    }
}
