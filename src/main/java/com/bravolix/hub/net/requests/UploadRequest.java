package com.bravolix.hub.net.requests;

import android.content.Context;

import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.net.Request;

/**
 * Uploads a recorded session to the server: POST sessions with the session's binary form
 * (Workout.toBytes) as the body. HTTP 200 means it was stored.
 */
public class UploadRequest extends Request {

    public Workout session ;

    public UploadRequest(Context c, Workout session) {
        super(c) ;
        this.session = session ;
        query = "sessions" ;
        method = "POST" ;
        contentType = "application/octet-stream" ;
        body = session.toBytes() ;
    }
}
