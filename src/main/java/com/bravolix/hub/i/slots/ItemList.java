package com.bravolix.hub.i.slots;

import com.bravolix.hub.util.KeyedItemList;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

// List of items taken from another record source.

public class ItemList implements RecordSource
{
	// Fields.

	public KeyedItemList<Integer, Item> items = new KeyedItemList<Integer, Item>();

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Constructor.

	public ItemList(RecordSource source)
	{
		// Copies items in source order. Positions here refer to the filtered list, not the source.
		int sourceSize = source.size();

		for (int i = 0; i < sourceSize; i++)
		{
			// Skip items with type code 1000.

			Item item = source.get(i);
			// Items with type code 1000 never enter the list.
			if (item.typeCode != 1000) items.addIfAbsent(item);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get number of items in list, implements RecordSource interface.

	@Override
	public int size()
	{
		// Counts items after filtering, so it can be smaller than the source size.
		return items.size();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get item from specified position (starting from 0), implements RecordSource interface.

	@Override
	public Item get(int position)
	{
		return items.getAt(position);
	}
}
