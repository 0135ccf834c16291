/*
 * Extends the two-value readout so each value can use three strokes: the newest complete stroke,
 * plus the newest valid-signal left sample and right sample. onRefresh replaces the parent's
 * version. It gathers all three under the event listener's lock, then calls formatDualValue for
 * index 0 and index 1 together with the workout summary. The base formatDualValue returns an empty
 * string, so a subclass provides the actual text. Unlike the parent, the values are written
 * whenever a workout exists, even if no suitable stroke was found.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.SwimSample;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.util.IntBitSet;

public class CenterDualFragment extends CenterTwoParamFragment {

    /**
     * Called with index 0 and 1. trackpoint may be null or not complete, and left and right may be
     * null or have an invalid signal, so an override must check them itself.
     */
    public String formatDualValue(int index, Trackpoint trackpoint, SwimSample left, SwimSample right, WorkoutSummary workoutSummary) {
        return "";
    }

    @Override
    public void onRefresh(){
        // The unlocked check avoids taking the lock when there is no session; w is re-read under
        // the lock.
        if (session.app.service.eventListener.session.session != null) {
            Trackpoint t = null; // get latest stroke if possible
            SwimSample l = null, r = null; //get latest swim sample if possible
            Workout w;
            //hold lock while getting stroke
            synchronized (session.app.service.eventListener) { //synchronized data access
                w = session.app.service.eventListener.session.session;
                if (w != null && w.currentSplit != null){ //still there?
                    if (!w.currentSplit.isEmpty()) {
                        // If no stroke is complete, t ends on the oldest stroke; t is not
                        // rechecked before formatting.
                        for (int i = w.currentSplit.items.size() - 1; i >= 0; i--) {
                            t = w.currentSplit.get(i);
                            if (t.isComplete()) {
                                break;
                            }
                        }
                        // Left and right samples exist only for product type 2 splits; for other
                        // types l and r stay null.
                        if (AppUtils.DeviceModes.getDeviceProductType(w.deviceTypeMode) == 2){
                            StrokeSet strokes = (StrokeSet) w.currentSplit;
                            for (int i = strokes.leftStrokes.size() - 1; i >= 0; i--) {
                                l = (SwimSample) strokes.leftStrokes.get(i);
                                if (l.isSignalValid()) {
                                    break;
                                }
                            }
                            for (int i = strokes.rightStrokes.size() - 1; i >= 0; i--) {
                                r = (SwimSample) strokes.rightStrokes.get(i);
                                if (r.isSignalValid()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // w can be null here if the session was dropped before the lock was taken; in that
            // case, the code falls through to onShow.
            if (w != null){
                value0.setText(formatDualValue(0, t, l, r, w.summary));
                value1.setText(formatDualValue(1, t, l, r, w.summary));
                return;
            }
        }
        onShow();
    }

    @Override
    public void onEvent(IntBitSet enabled, Object sender) {
        super.onEvent(enabled, sender);
        if (enabled.contains(39)) {
            // Flag 39 triggers a full refresh; every flag is still passed on to the superclass.
            onRefresh();
        }
    }

    @Override
    public void onShow(){
        // Uses each formatter's rendering of 0.0 as the placeholder; formatter0 and formatter1
        // come from the parent's onCreateView.
        value0.setText(formatter0.format(0.0));
        value1.setText(formatter1.format(0.0));
    }
}
