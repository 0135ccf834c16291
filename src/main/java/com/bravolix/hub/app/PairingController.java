/*
 * Tracks one request through stages: 1 idle, 2 checking, then 3 or 4 from the result of deleting
 * the stored session for requestId. Each stage change made by begin and by the check is announced
 * by dispatching event 92.
 */
package com.bravolix.hub.app;

import android.os.AsyncTask;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.database.DbTables;

public class PairingController {

    WebaApp app;
    public int stage;
    public long requestId;
    public String label;

    public PairingController(WebaApp app) {
        this.app = app;
        resetState();
    }

    public void onStart() {}

    public void onStop() {}

    public void restart() {
        resetState();
    }

    public void begin() {
        // Runs only from stage 1 with a requestId set.
        if (stage != 1 || requestId == -1) return;
        stage = 2;
        checkAsync();
        app.dispatch(new int[] {92});
    }

    public void resetState() {
        stage = 1;
        requestId = -1;
        label = "";
    }

    public void checkAsync() {
        // The id is copied so that a later reset does not change the session this task deletes.
        final long id = requestId;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... p1) {
                boolean found = DbTables.SessionDao.deleteSession(app.service.dataStore, id);
                stage = found ? 3 : 4;
                app.dispatch(new int[] {92});
                return null;
            }
        }.execute();
    }
}
