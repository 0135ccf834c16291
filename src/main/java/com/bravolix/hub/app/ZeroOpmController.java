/*
 * Steps a zeroing sequence through states 1 to 5, one method per step; each acts only in its
 * expected state and dispatches event 83 after moving on. finishZero sends byte 13 and starts a
 * timer on the event listener. applyZeroOpm cancels that timer and, when enabled for a matching
 * device, stores Integer.MIN_VALUE in preferences and in the device profile. Only reset leaves
 * state 5.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.OarForceModel;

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
            app.service.eventListener.sendByte((byte) 13);

            app.service.eventListener.startTimer1010();

            state = 4;
            app.dispatch(new int[] {
                83,
            });
        }
    }

    public void applyZeroOpm(boolean enable) {
        if (state == 4) {
            zeroEnabled = enable;

            app.service.eventListener.cancelTimer1010();

            if (zeroEnabled) {
                // The device checks and the cast to OarForceModel run under the event listener
                // lock. The value is written only for a device whose address type is 80 and which
                // has a profile.
                synchronized (app.service.eventListener) {
                    if (app.service.eventListener.device != null &&
                            app.service.eventListener.device.address.type.isType((byte) 80) &&
                            app.service.eventListener.device.profile != null) {

                        app.service.preferences.putInt(
                                "force_zero_opm",
                                Integer.MIN_VALUE
                        );

                        ((OarForceModel)app.service.eventListener.device.profile).setAutoZero(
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
