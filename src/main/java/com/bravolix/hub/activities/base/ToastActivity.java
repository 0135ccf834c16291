/*
 * Subscribes the screen to app events while it is resumed and handles them on the UI thread.
 * onEvent may be called from any thread and reposts to handleEvent, which subclasses extend by
 * calling super first. Event 1 with non-null data shows that data, cast to String, as a short
 * toast.
 */
package com.bravolix.hub.activities.base;

import android.widget.Toast;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.util.IntBitSet;

public class ToastActivity extends FooterActivity implements WebaApp.Listener {

    @Override
    public void onEvent(final IntBitSet events, final Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleEvent(events, data);
            }
        });
    }

    public void handleEvent(IntBitSet events, Object data) {
        if (events.contains(1)) {
            if (data != null) {
                Toast.makeText(ToastActivity.this, (String) data, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.listeners.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.listeners.addListener(this);
    }
}
