/*
 * Twelve default codes for ParamSelectFragment, used only when no list is stored for the device
 * mode. 2038 and 2039 get the upper-cased label headers that ParamSelectFragment gives those
 * codes.
 */
package com.bravolix.hub.activities;

public class HurdlesEventsFragment extends ParamSelectFragment {
	public static HurdlesEventsFragment newInstance() {
		HurdlesEventsFragment f = new HurdlesEventsFragment();
		return f;
	}

	@Override
	public void loadEvents() {
		selectedIds.add(2001);
		selectedIds.add(2038);
		selectedIds.add(2039);
		selectedIds.add(2007);
		selectedIds.add(2214);
		selectedIds.add(2216);

		selectedIds.add(2018);
		selectedIds.add(2019);
		selectedIds.add(2024);
		selectedIds.add(2009);
		selectedIds.add(2104);
		selectedIds.add(2106);

	}
}
