/*
 * Twelve default codes. ParamSelectFragment loads them only when no list is stored for the current
 * device mode, and then saves them as that mode's list.
 */
package com.bravolix.hub.activities;

public class JumpEventsFragment extends ParamSelectFragment {
	public static JumpEventsFragment newInstance() {
		JumpEventsFragment f = new JumpEventsFragment();
		return f;
	}

	@Override
	public void loadEvents() {
		// Default slot order. 2000 gets its own header in ParamSelectFragment.
		selectedIds.add(2001);
		selectedIds.add(2000);
		selectedIds.add(2202);
		selectedIds.add(2018);
		selectedIds.add(2019);
		selectedIds.add(2024);

		selectedIds.add(2010);
		selectedIds.add(2026);
		selectedIds.add(2028);
		selectedIds.add(2030);
		selectedIds.add(2007);
		selectedIds.add(2009);

	}
}
