/*
 * Same as SprintEventsFragment, defaults included; it only adds a differently named factory
 * method.
 */
package com.bravolix.hub.activities;

public class MiddleDistanceEventsFragment extends SprintEventsFragment {
	public static MiddleDistanceEventsFragment newInstance3() {
		MiddleDistanceEventsFragment f = new MiddleDistanceEventsFragment();
		return f;
	}

}
