/*
 * Same as SprintEventsFragment, defaults included; it only adds a differently named factory
 * method.
 */
package com.bravolix.hub.activities;

public class SprintEventsExtFragment extends SprintEventsFragment {
	public static SprintEventsExtFragment newInstance2() {
		SprintEventsExtFragment f = new SprintEventsExtFragment();
		return f;
	}

}
