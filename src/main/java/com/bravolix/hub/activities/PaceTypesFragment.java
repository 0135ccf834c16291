/*
 * Fixed summary layout. Positions 1 to 11 map to set items of pageItemSetA, and any other position
 * falls back to slot2900. Positions 6 and 7 get headers from localized pace strings with the item
 * unit in brackets. Position 10 gets the upper-cased label of slot2002, and the rest use
 * RecallSummaryFragment.
 */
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
		// Example: createSummary(6) returns slot2304, and createSummary(0) returns slot2900.
		switch (i) {
		case 1:
			summary = ItemTables.pageItemSetA.slot2306;
			break;
		case 2:
			summary = ItemTables.pageItemSetA.slot2310;
			break;
		case 3:
			summary = ItemTables.pageItemSetA.slot2003;
			break;
		case 4:
			summary = ItemTables.pageItemSetA.slot2007;
			break;
		case 5:
			summary = ItemTables.pageItemSetA.slot2307;
			break;
		case 6:
			summary = ItemTables.pageItemSetA.slot2304;
			break;
		case 7:
			summary = ItemTables.pageItemSetA.slot2308;
			break;
		case 8:
			summary = ItemTables.pageItemSetA.slot2008;
			break;
		case 9:
			summary = ItemTables.pageItemSetA.slot2004;
			break;
		case 10:
			summary = ItemTables.pageItemSetA.slot2002;
			break;
		case 11:
			summary = ItemTables.pageItemSetA.slot2005;
			break;
		default:
			summary = ItemTables.pageItemSetA.slot2900;
			break;
		}
		return summary;
	}

	@Override
	public String formatHeader(int pos, Item item) {
		String item_header;
		switch (pos) {
		case 6:// PACE200m
			// The header is keyed on position and uses slot2304's unit whatever item is passed.
			// createSummary puts slot2304 at position 6, so the two agree.
			item_header = getResources().getString(R.string.PACE200m) + " [" + ItemTables.pageItemSetA.slot2304.unit
					+ "]";
			break;
		case 7:// PACE1000m
			item_header = getResources().getString(R.string.PACE1000m) + " ["
					+ ItemTables.pageItemSetA.slot2308.unit + "]";
			break;
		case 10:
			// Position 10 holds slot2002 in createSummary, so its header is that item's label in
			// upper case.
			item_header = ItemTables.pageItemSetA.slot2002.label.toUpperCase();
			break;
		default:
			item_header = super.formatHeader(pos, item);
			break;
		}
		return item_header;
	}
}
