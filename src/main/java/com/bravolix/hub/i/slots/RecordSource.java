package com.bravolix.hub.i.slots;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

// Interface for containers of item records.

public interface RecordSource
{
	// Get container size.
	
	public int size();

	// Get item at specified position.
	
	public Item get(int position);
}
