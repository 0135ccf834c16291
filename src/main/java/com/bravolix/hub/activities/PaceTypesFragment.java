package com.bravolix.hub.activities;

import com.bravolix.hub.R;
import com.bravolix.hub.i.slots.Item;
import com.bravolix.hub.i.slots.ItemTables;

public class PaceTypesFragment extends RecallSummaryFragment {
	public static PaceTypesFragment newInstance() {
		PaceTypesFragment f = new PaceTypesFragment();
		return f;
	}

	@Override
	public Item createSummary(int i) {
		Item summary;
		switch (i) {
		case 1:
			summary = ItemTables.items.pace;
			break;
		case 2:
			summary = ItemTables.items.paceAverage;
			break;
		case 3:
			summary = ItemTables.items.distanceCum;
			break;
		case 4:
			summary = ItemTables.items.zone;
			break;
		case 5:
			summary = ItemTables.items.paceBest;
			break;
		case 6:
			summary = ItemTables.items.pace200m;
			break;
		case 7:
			summary = ItemTables.items.pace1000m;
			break;
		case 8:
			summary = ItemTables.items.zoneNext;
			break;
		case 9:
			summary = ItemTables.items.distanceNext;
			break;
		case 10:
			summary = ItemTables.items.distance;
			break;
		case 11:
			summary = ItemTables.items.speed;
			break;
		default:
			summary = ItemTables.items.blank;
			break;
		}
		return summary;
	}

	@Override
	public String formatHeader(int pos, Item item) {
		// Must stay in step with createSummary: 6 is pace200m, 7 is pace1000m and 10 is distance.
		// These headers add the unit in brackets or uppercase the label.
		String item_header;
		switch (pos) {
		case 6:// PACE200m
			item_header = getResources().getString(R.string.PACE200m) + " [" + ItemTables.items.pace200m.unit
					+ "]";
			break;
		case 7:// PACE1000m
			item_header = getResources().getString(R.string.PACE1000m) + " ["
					+ ItemTables.items.pace1000m.unit + "]";
			break;
		case 10:
			item_header = ItemTables.items.distance.label.toUpperCase();
			break;
		default:
			item_header = super.formatHeader(pos, item);
			break;
		}
		return item_header;
	}
}
