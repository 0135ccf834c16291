/*
 * Shows a buttonless progress dialog, optionally without its spinner, that dismisses itself delay
 * milliseconds after construction, for example 2000 gives two seconds.
 */
package com.bravolix.hub.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import com.bravolix.hub.R;

public class TimedProgressDialog extends IndeterminateProgressDialog {

    public TimedProgressDialog(Context context, String title, boolean progress, String message, int imageId, long delay) {
        super(context, title, message, null, imageId);

        if (!progress) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbProgress);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // new Handler() binds to the constructing thread's Looper, so this must be built on a
        // thread that has one, such as the main thread.
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        }, delay);
    }
}
