/*
 * Same as SprintEventsFragment, defaults included; it only adds its own factory method.
 */
package com.bravolix.hub.activities;

public class LongDistanceEventsFragment extends SprintEventsFragment {
	public static LongDistanceEventsFragment newInstance4() {
		LongDistanceEventsFragment f = new LongDistanceEventsFragment();
		return f;
	}

}
