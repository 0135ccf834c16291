/*
 * Becoming visible calls refreshViews, a no-op that subclasses override.
 */
package com.bravolix.hub.activities;

public class SensorPropertiesFragment extends BaseCalibFragment {

    public void onVisibleChanged(boolean visible) {
        if (visible)
            refreshViews();
    }

    public void refreshViews() {
    }
}
