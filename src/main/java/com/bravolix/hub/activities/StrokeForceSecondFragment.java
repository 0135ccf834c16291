/*
 * Force list page for side 1; its current value is the session error count and its curve is the
 * RangeTrack flags array, also stored into signalModel.values.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.RangeTrack;

public class StrokeForceSecondFragment  extends ForceListFragment {
	
	public static StrokeForceSecondFragment newInstance() {
		StrokeForceSecondFragment result = new StrokeForceSecondFragment();
	    return result;
	}
	
	@Override
	public int getSide() {
		return 1;
	}
	
	@Override
	public int currentValue() {
		return activity.app.service.eventListener.sessionState.errorCount;
	}
	
	@Override
	public short[] currentCurve() {
		// The session data must be a RangeTrack, or the cast throws ClassCastException.
		return (signalModel.values = (((RangeTrack)activity.app.service.eventListener.sessionState.session.data).flags));
	}

}
