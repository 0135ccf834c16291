package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.OarForceModel;

/**
 * A zeroing sequence from state 1 to 5. Each step acts only in the state the previous one left and
 * dispatches event 83. Not a BaseComponent, so it receives no events.
 */
public class ZeroOpmController {
    public int state;
    public boolean zeroEnabled;
    public WebaApp app;

    public ZeroOpmController(WebaApp app) {
        this.app = app;
        reset();
    }

    public void reset() {
        state = 1;
        zeroEnabled = false;
    }

    public void startZero() {
        if (state == 1) {
            state = 2;
            app.dispatch(new int[] {
                83,
            });
        }
    }

    public void advanceToWait() {
        if (state == 2) {
            state = 3;
            app.dispatch(new int[] {
                83,
            });
        }
    }

    public void finishZero() {
        if (state == 3) {
            // Command 13 is sent before startZeroing.
            app.service.deviceManager.sendCommand((byte) 13);

            app.service.deviceManager.startZeroing();

            state = 4;
            app.dispatch(new int[] {
                83,
            });
        }
    }

    public void applyZeroOpm(boolean enable) {
        if (state == 4) {
            zeroEnabled = enable;

            // finishZeroing always runs. The value is stored only when enabled and the sensor has
            // feature 80 and a model.
            app.service.deviceManager.finishZeroing();

            if (zeroEnabled) {
                synchronized (app.service.deviceManager) {
                    if (app.service.deviceManager.sensor != null &&
                            app.service.deviceManager.sensor.info.features.has((byte) 80) &&
                            app.service.deviceManager.sensor.model != null) {

                        // The same Integer.MIN_VALUE goes to force_zero_opm and to setAutoZero.
                        app.service.settings.putInt(
                                "force_zero_opm",
                                Integer.MIN_VALUE
                        );

                        ((OarForceModel)app.service.deviceManager.sensor.model).setAutoZero(
                                Integer.MIN_VALUE
                        );
                    }
                }
            }

            state = 5;
            app.dispatch(new int[] {
                83,
            });
        }
    }

    public void reset2() {
        reset();
    }
}
