/*
 * Tracks one device request through numbered states. reset leaves it at 1, setTarget moves 1 to 2,
 * sendRequest moves 2 to 3 once a background thread is sending (or straight to 4 with errorCode 1
 * or 2), and completeRequest moves 3 to 4. Calls made in any other state are ignored, and each
 * transition dispatches event code 86. A target of -1 means any device.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.WebaApp;

/**
 * Tracks a device enumeration or selection request.
 */
public class DeviceRequest
{
    public int state, errorCode, target;
    public WebaApp app;

    // Constructors.

    public DeviceRequest(WebaApp app)
    {
        this.app = app;
        reset();
    }

    // Public operations.

    public void reset()
    {
        state = 1;
        errorCode = 0;
        target = -1;
    }

    /**
     * Passes -1 as the reported target, so finish(true) records errorCode 3 only for an any-target
     * request.
     */
    public void finish(boolean isOneTarget)
    {
        completeRequest(isOneTarget, -1);
    }

    public void finishWithTarget(boolean outcome, int target)
    {
        completeRequest(outcome, target);
    }

    public void start4(int target)
    {
        setTarget(target);
    }

    public void clear()
    {
        reset();
    }

    /**
     * Sets device management target. May only be applied when not running.
     */
    public void setTarget(int targetId)
    {
        // Only an idle request (state 1) takes a target, so a call while one is pending changes
        // nothing.
        if (state == 1)
        {
            state = 2;
            target = targetId;
            app.dispatch(new int[]{86});
        }
    }

    /**
     * Processes result of the device enumeration request.
     */
    public void completeRequest(boolean outcome, int eventRressult)
    {
        if (state == 3)
        {
            if (outcome)
            {
                // A positive outcome counts only for an any-target request or a matching target:
                // with target 5, result 5 gives errorCode 3 and result 7 leaves it at 0, and both
                // end in state 4.
                if (isAnyTarget() || target == eventRressult)
                {
                    errorCode = 3;
                }
            }
            app.service.eventListener.cancelTimer1012();
            state = 4;
            app.dispatch(new int[]{86});
        }
    }

    /**
     * Executes device enumeration request.
     */
    public void sendRequest()
    {
        if (state == 2)
        {
            if (app.service.eventListener.isConnectedToDevice3())
            {
                if (app.service.eventListener.device.protocolVersion >= 24)
                {
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            if (isAnyTarget())
                            {
                                app.service.eventListener.sendByte((byte) 45);
                            }
                            else
                            {
                                // The cast keeps only the low 8 bits, so target 300 is sent as 44.
                                byte[] targetData = {(byte) target};
                                app.service.eventListener.sendBytes((byte) 46, targetData);
                            }
                            app.service.eventListener.startTimer1012();
                        }
                    }.start();

                    state = 3;
                }
                else
                {
                    errorCode = 2;
                    state = 4;
                }
            }
            else
            {
                errorCode = 1;
                state = 4;
            }
            app.dispatch(new int[]{86});
        }
    }

    /**
     * Check if this device request enumerates devices?
     */
    public boolean isAnyTarget()
    {
        return (target == -1);
    }

    /**
     * Goes through setTarget, so from state 1 it starts an any-target request, and from any other
     * state it does nothing.
     */
    public void cancelRequest()
    {
        setTarget(-1);
    }
}
