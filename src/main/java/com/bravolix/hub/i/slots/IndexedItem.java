/*
 * Item with two int fields, indexA and indexB, both starting at 0; the second constructor also
 * sets the type code that getKey returns.
 */
package com.bravolix.hub.i.slots;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

public class IndexedItem extends Item
{
	public int indexA = 0;
	public int indexB = 0;

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	public IndexedItem()
	{
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	public IndexedItem(int typeCode)
	{
		// Runs the field initializers first, so only typeCode differs from a default item.
		this();
		this.typeCode = typeCode;
	}
}
