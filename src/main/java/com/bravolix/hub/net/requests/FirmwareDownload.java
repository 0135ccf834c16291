package com.bravolix.hub.net.requests;

import android.content.Context;

import com.bravolix.hub.net.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads the latest firmware of a device type (the hub's port) as a DFU zip: GET
 * firmware/file?type=port, saved as is to the given file. The request ends SUCCEEDED only when the
 * server answered 200 and the file was written; otherwise it ends FAILED.
 */
public class FirmwareDownload extends Request {

    public File file ;

    public FirmwareDownload(Context c, int port, File file) {
        super(c) ;
        this.file = file ;
        query = "firmware/file?type=" + port ;
    }

    @Override
    public boolean shouldSendBody() {
        return false ;
    }

    @Override
    public boolean readBody(InputStream in) throws IOException {
        boolean saved = false ;

        try {
            if (transfer.connection.getResponseCode() == 200) {
                OutputStream out = new FileOutputStream(file) ;

                try {
                    byte[] buffer = new byte[8192] ;
                    int n ;

                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n) ;
                    }
                    saved = true ;
                }
                finally {
                    out.close() ;
                }
            }
        }
        finally {
            in.close() ;
        }

        // A terminal state set here keeps the manager from marking the request SUCCEEDED.
        if (!saved) {
            setState(FAILED) ;
        }

        return true ;
    }

    @Override
    public void onResponse() {
        // Runs before the manager marks the request SUCCEEDED: an answer without a body never
        // went through readBody, so without a 200 there is no file.
        if (responseCode != 200) {
            setState(FAILED) ;
        }
    }
}
