/*
 * Twelve default codes for ParamSelectFragment, used only when no list is stored for the device
 * mode. The Ext, MiddleDistance and LongDistance subclasses inherit these same defaults.
 */
package com.bravolix.hub.activities;

public class SprintEventsFragment extends ParamSelectFragment {
	public static SprintEventsFragment newInstance() {
		SprintEventsFragment f = new SprintEventsFragment();
		return f;
	}

	@Override
	public void loadEvents() {
		selectedIds.add(2001);
		selectedIds.add(2002);
		selectedIds.add(2005);
		selectedIds.add(2007);
		selectedIds.add(2206);
		selectedIds.add(2208);

		selectedIds.add(2018);
		selectedIds.add(2019);
		selectedIds.add(2024);
		selectedIds.add(2009);
		selectedIds.add(2104);
		selectedIds.add(2106);

	}
}
