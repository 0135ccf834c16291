/*
 * Twelve default codes for ParamSelectFragment, used only when no list is stored for the device
 * mode. 2306 and 2000 get the pace and upper-cased label headers that ParamSelectFragment gives
 * those codes.
 */
package com.bravolix.hub.activities;

public class ThrowEventsFragment extends ParamSelectFragment {
	public static ThrowEventsFragment newInstance() {
		ThrowEventsFragment f = new ThrowEventsFragment();
		return f;
	}

	@Override
	public void loadEvents() {
		selectedIds.add(2001);
		selectedIds.add(2002);
		selectedIds.add(2200);
		selectedIds.add(2018);
		selectedIds.add(2100);
		selectedIds.add(2005);

		selectedIds.add(2036);
		selectedIds.add(2306);
		selectedIds.add(2000);
		selectedIds.add(2009);
		selectedIds.add(2108);
		selectedIds.add(2110);
	}
}
