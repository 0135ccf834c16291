/*
 * Keeps a paged list of Workout records read from the data store, with a cursor for stepping
 * through them one at a time. load starts a background read of a 20-row page; next and previous
 * move position within what is loaded, and hasNext also reports true while more pages may remain.
 * Event 92 with pairing controller stage 3 removes the row whose id equals the controller's
 * requestId and dispatches event 90.
 */
package com.bravolix.hub.app;

import android.os.AsyncTask;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.util.IntBitSet;

import java.util.ArrayList;

public class DeviceListController extends BaseComponent {
    public ArrayList<Workout> devices;
    /**
     * position is -1 before anything is visited; state is 2 while load's page read runs and 1
     * otherwise.
     */
    public int state, position;
    public boolean endReached;

    public DeviceListController(WebaApp app) {
        super(app);

        devices = new ArrayList<Workout>();

        state = 1;
        endReached = false;
        position = -1;
    }

    public synchronized void reset() {
        state = 1;
        devices.clear();

        endReached = false;
        position = -1;
    }

    public boolean hasPrevious() {
        return (position > 0);
    }

    public synchronized boolean hasNext() {
        // True when loaded items lie past the cursor or no short page has been seen yet. For
        // example, 20 loaded, position 19 and endReached false gives true, so the caller should
        // load more.
        return (position < devices.size() - 1 || !endReached);
    }

    public synchronized Workout previous() {
        Workout session = null;
        if (position > 0) {
            position--;
            session = devices.get(position);
        }

        return session;
    }

    public synchronized Workout next() {
        Workout session = null;
        if (position < devices.size() - 1) {
            position++;
            session = devices.get(position);
        }

        return session;
    }

    public synchronized boolean removeDevice(long sessionId) {
        boolean updated = false;

        final int count = devices.size();

        for (int i = 0; i < count; ++i) {
            if (devices.get(i).rowId == sessionId) {
                devices.remove(i);
                // Removing at or before the cursor moves it back one. With position 2, removing
                // index 0 leaves position 1 on the same item, and removing index 2 moves it to the
                // item before.
                if (i <= position) {
                    position--;
                }
                updated = true;
                break;
            }
        }

        return updated;
    }
    public void release() {
        reset();
    }

    public void load() {
        if (state == 1) {
            state = 2;

            loadMore();

            app.dispatch(new int[] {
                89,
            });
        }
    }

    public void loadMore() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The current list size and a page size of 20 are passed; fewer than 20 rows marks
                // the end. state then returns to 1, so load can start the next page.
                int loaded = DbTables.SessionDao.loadSessions(app.service.dataStore, devices.size(), 20, devices, DeviceListController.this);
                if (loaded < 20) {
                    endReached = true;
                }

                state = 1;

                app.dispatch(new int[] {
                    89,
                });

                return null;
            }
        }.execute();
    }

    @Override
    public void onEvent(IntBitSet types, Object object) {
        if (types.contains(92)) {
            if (app.service.eventListener.pairingController.stage == 3) {
                boolean updated = false;

                synchronized (this) {
                    updated = removeDevice(app.service.eventListener.pairingController.requestId);
                }

                if (updated) {
                    app.dispatch(new int[] {
                        90,
                    });
                }
            }
        }
    }
}
