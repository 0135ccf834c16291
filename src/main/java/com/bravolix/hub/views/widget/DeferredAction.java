package com.bravolix.hub.views.widget;

/**
 * An action whose callback runs when it is fired while armed.
 * If repeat is set, firing disarms it again.
 */
public class DeferredAction {

    public boolean armed;
    public boolean repeat;
    public Callback callback;

    public interface Callback {

        void onTriggered();

    }

    /**
     * Starts with no callback, disarmed, and with repeat set, so each later arm() allows exactly
     * one firing.
     */
    public DeferredAction() {
        this(null, false, true);
    }

    public DeferredAction(Callback callback, boolean armed, boolean repeat) {
        this.armed = armed;
        this.repeat = repeat;
        this.callback = callback;
    }

    public void arm() {
        armed = true;
    }

    /**
     * Replaces the callback and arms it; the next firing disarms it again.
     */
    public void schedule(Callback callback) {
        this.disarm();

        this.callback = callback;
        this.repeat = true;
        this.arm();
    }

    public void disarm() {
        armed = false;
    }

    public void fire() {
        // Does nothing without a callback or while disarmed.
        if(callback == null || !armed) {
            return;
        }

        callback.onTriggered();
        // The callback runs before this check, so if it calls arm() or schedule() while repeat is
        // set, it is disarmed straight away.
        if(repeat) {
            disarm();
        }
    }

}
