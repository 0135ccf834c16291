package com.bravolix.hub.activities;

import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class DistanceTypesFragment extends RecallSummaryFragment {
	public static DistanceTypesFragment newInstance() {
		DistanceTypesFragment f = new DistanceTypesFragment();
		return f;
	}

	@Override
	public Item createSummary(int i) {
		Item summary;
		switch (i) {
		case 1:
			summary = ItemTables.items.distance;
			break;
		case 2:
			summary = ItemTables.items.verticalDown;
			break;
		case 3:
			summary = ItemTables.items.verticalUp;
			break;
		case 4:
			summary = ItemTables.items.distanceCum;
			break;
		case 5:
			summary = ItemTables.items.distanceCumTotal;
			break;
		case 6:
			summary = ItemTables.items.distancePrev;
			break;
		case 7:
			summary = ItemTables.items.distancePrevCum;
			break;
		case 8:
			summary = ItemTables.items.distanceNext;
			break;
		case 9:
			summary = ItemTables.items.distanceNextCum;
			break;
		case 10:
			summary = ItemTables.items.zone;
			break;
		case 11:
			summary = ItemTables.items.zoneNext;
			break;
		default:
			summary = ItemTables.items.blank;
			break;
		}
		return summary;
	}

	@Override
	public String formatHeader(int pos, Item item) {
		String item_header;
		switch (pos) {
		// Slot 1 uses the uppercased distance label instead of the parent's header.
		case 1:
			item_header = ItemTables.items.distance.label.toUpperCase();
			break;
		default:
			item_header = super.formatHeader(pos, item);
			break;
		}
		return item_header;
	}
}
