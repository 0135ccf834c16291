/*
 * Holds two int fields with fixed start values. isReady compares stateReady with 2 and isFinished
 * with 3, so isReady is true until stateReady changes; events are ignored.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.util.IntBitSet;

public class PhaseHolder extends BaseComponent {
    public int stateIdle = 1;
    public int stateReady = 2;

    public PhaseHolder(WebaApp app) {
        super(app);
    }

    @Override
    public void onEvent(IntBitSet commands, Object sender) {

    }

    public boolean isReady() {
        return stateReady == 2;
    }

    public boolean isFinished() {
        return stateReady == 3;
    }
}
