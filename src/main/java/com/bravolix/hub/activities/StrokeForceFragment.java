/*
 * Force list page for side 0; its current value is the session phase and its curve is the
 * TimedSampleTrack types array, also stored into signalModel.values.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.TimedSampleTrack;

public class StrokeForceFragment  extends ForceListFragment {
	
	public static StrokeForceFragment newInstance() {
		StrokeForceFragment result = new StrokeForceFragment();
	    return result;
	}
	
	@Override
	public int getSide() {
		return 0;
	}
	
	@Override
	public int currentValue() {
		return activity.app.service.eventListener.sessionState.phase;
	}
	
	@Override
	public short[] currentCurve() {
		// The session data must be a TimedSampleTrack, or the cast throws ClassCastException.
		return (signalModel.values = (((TimedSampleTrack)activity.app.service.eventListener.sessionState.session.data).types));
	}

}
