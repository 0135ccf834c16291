/*
 * Force list page for side 0; its current value is the session phase and its curve is the
 * RangeTrack ids array, which is also stored into signalModel.values.
 */
package com.bravolix.hub.activities;

import com.bravolix.hub.app.stroke.RangeTrack;

public class StrokeForceAltFragment  extends ForceListFragment {
	
	public static StrokeForceAltFragment newInstance() {
		StrokeForceAltFragment result = new StrokeForceAltFragment();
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
		// The session data must be a RangeTrack, or the cast throws ClassCastException.
		return (signalModel.values = (((RangeTrack)activity.app.service.eventListener.sessionState.session.data).ids));
	}

}
