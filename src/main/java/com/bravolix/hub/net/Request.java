/*
 * Holds everything one HTTP exchange needs: the target address parts, method, content type, extra
 * headers, body and cookies. It also holds the texts a Transfer shows while the exchange runs, and
 * the response code and text that the worker fills in. A request moves through NEW, QUEUED and
 * IN_PROGRESS to one of SUCCEEDED, TIMED_OUT or FAILED, and once it reaches any of those three it
 * never changes again. Each accepted state change is reported to the Transfer linked through the
 * transfer field. Subclasses can override prepare, writeBody, readBody, shouldSendBody and
 * onResponse to shape the exchange.
 */
package com.bravolix.hub.net;

import android.content.Context;
import android.content.res.Resources;

import com.bravolix.hub.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.util.ArrayList;

/**
 * HTTP Request format
 */
public class Request {

    public Context context ;

    public String scheme ;

    public String host ;

    public int port ;

    public String path ;

    public String query ;

    /**
     * Stays null until buildUrl runs, which prepare does before the request is queued.
     */
    public String url ;

    public int priority ;

    public String method ;

    public Transfer transfer ;

    public String contentType ;

    public class Header {
        public String name, value ;

        public Header(String n, String v) {
            name = n ;
            value = v ;
        }
    } ;

    public ArrayList<Header> headers ;

    public byte[] body ;

    public HttpCookie[] cookies ;

    public String progressTitle ;

    public String progressMessage ;

    public String timeoutMessage ;

    public String errorMessage ;

    public String label ;

    public int retryCount ;

    public int timeoutCount ;

    public int errorCount ;

    public int receivedCount ;

    public int sentCount ;

    public String responseBody ;

    /**
     * Stays -1 until the worker has read an answer.
     */
    public int responseCode ;

    protected int state ;

    /**
     * The order matters: every value from SUCCEEDED up is final, and the code tests for that with
     * < SUCCEEDED.
     */
    public static final int NEW = 0, QUEUED = 1, IN_PROGRESS = 2, SUCCEEDED = 3, TIMED_OUT = 4, FAILED = 5 ;

    public Request(Context c) {
        this(c, "http", "", 80 , "", "", "GET", "text/plain", null, null) ;
    }

    public Request(Context c, String s, String h, int p, String pa, String q, String m, String ct, byte[] b, HttpCookie[] ck) {
        context = c ;
        state = NEW ;
        priority = 0 ;
        scheme = s ;
        host = h ;
        port = p ;
        path = pa ;
        query = q ;
        url = null ;
        method = m ;
        contentType = ct ;
        headers = new ArrayList<Header>() ;
        body = b ;
        cookies = ck ;
        responseCode = -1 ;
        responseBody = "" ;

        // Needs a non-null context, because the default texts are loaded from its resources here.
        Resources r = context.getResources() ;

        progressTitle = r.getString(R.string.BigProgress) ;
        progressMessage = r.getString(R.string.BigProgress) ;
        timeoutMessage = r.getString(R.string.MsgServerTimeout) ;
        errorMessage = r.getString(R.string.MsgServerError) ;
        label = "" ;

        retryCount = 0 ;
        timeoutCount = 0 ;
        errorCount = 0 ;
        sentCount = 0 ;
        receivedCount = 0 ;

        transfer = null ;
    }

    public int getState() {
        return state ;
    }

    /**
     * If this returns false, executeWithTimeouts returns null and nothing is sent.
     */
    public boolean prepare() {
        buildUrl() ;

        return true ;
    }

    /**
     * Only an IOException reaches the caller; any other exception ends the write without an error.
     * The buffered stream is closed in every case, which also closes out.
     */
    public void writeBody(OutputStream out) throws IOException {
        BufferedOutputStream o = new BufferedOutputStream(out) ;

        try {
            o.write(body, 0, body.length);
            o.flush() ;
        }
        catch (IOException e) {
            throw e ;
        }
        catch (Exception e) {		}
        finally {
            o.close() ;
        }
    }

    /**
     * Hook for binary responses: a request that reads (and closes) the body stream itself returns
     * true, and the manager then skips reading it as text.
     */
    public boolean readBody(InputStream in) throws IOException {
        return false ;
    }

    public boolean shouldSendBody() {
        return true ;
    }

    public void onResponse() {
    }

    public void buildUrl() {
        url = UrlBuilder.build(scheme, host, port, path, query) ;
    }

    /**
     * Unlike trySetState, an accepted change here is reported to the linked Transfer.
     */
    public synchronized boolean setState(int s) {
        if (trySetState(s)) {
            notifyTransfer() ;

            return true ;
        }

        return false ;
    }

    public synchronized void notifyTransfer() {
        if (transfer != null) {
            transfer.onStateChanged() ;
        }
    }

    /**
     * A change is refused if the state is unchanged or already final, e.g. from FAILED (5) to
     * QUEUED (1), because 5 < 3 is false.
     */
    public synchronized boolean trySetState(int s) {
        if ((state != s) && (state < SUCCEEDED)) {
            state = s ;

            return true ;
        }

        return false ;
    }

    public interface Listener {
        void onStateChanged() ;
    }
}
