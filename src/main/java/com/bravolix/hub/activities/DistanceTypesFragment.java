/*
 * Fixed summary layout. Positions 1 to 11 map to set items of pageItemSetA, and any other
 * position, including 0, falls back to slot2900. Only position 1 gets its own header.
 */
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
		// Example: createSummary(3) returns slot2100, and createSummary(12) returns slot2900.
		switch (i) {
		case 1:
			summary = ItemTables.pageItemSetA.slot2002;
			break;
		case 2:
			summary = ItemTables.pageItemSetA.slot2101;
			break;
		case 3:
			summary = ItemTables.pageItemSetA.slot2100;
			break;
		case 4:
			summary = ItemTables.pageItemSetA.slot2003;
			break;
		case 5:
			summary = ItemTables.pageItemSetA.slot2102;
			break;
		case 6:
			summary = ItemTables.pageItemSetA.slot2103;
			break;
		case 7:
			summary = ItemTables.pageItemSetA.slot2104;
			break;
		case 8:
			summary = ItemTables.pageItemSetA.slot2004;
			break;
		case 9:
			summary = ItemTables.pageItemSetA.slot2105;
			break;
		case 10:
			summary = ItemTables.pageItemSetA.slot2007;
			break;
		case 11:
			summary = ItemTables.pageItemSetA.slot2008;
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
		case 1:
			// The header is chosen by position, not by item. It matches createSummary, which puts
			// slot2002 at position 1.
			item_header = ItemTables.pageItemSetA.slot2002.label.toUpperCase();
			break;
		default:
			item_header = super.formatHeader(pos, item);
			break;
		}
		return item_header;
	}
}
