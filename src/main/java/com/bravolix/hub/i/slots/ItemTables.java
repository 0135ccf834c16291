package com.bravolix.hub.i.slots;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.database.DatabaseHelper;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

public class ItemTables
{
	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Fields.

	public static ControlSlots  controlSlots;
	/**
	 * All sets are static and shared. Constructing another ItemTables replaces them for every
	 * user.
	 */
	public static PageItemSetA  pageItemSetA;
	public static SensorSlots   sensorSlots;
	public static PageItemSetB  pageItemSetB;
	
	public static ItemList      itemList;                      // Set only for devices of category 2.

	public static int              loadedId = -1;

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Constructor.

	public ItemTables()
	{
		// Fresh, empty sets are created, so loadedId is cleared too: a recreated service must load
		// them again even for the same id.
		loadedId = -1;
		controlSlots = new ControlSlots();
		pageItemSetA = new PageItemSetA();
		sensorSlots  = new SensorSlots();
		pageItemSetB = new PageItemSetB();
		itemList     = null;
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	public void load(DatabaseHelper dbHelper, int deviceId)
	{
		// Reloads only when the device id changes; asking again for the same id keeps the current
		// data.
		if (loadedId != deviceId)
		{
			controlSlots.loadSlots(dbHelper, deviceId); 

			// Must load before the copy below, which takes its slot references.
			pageItemSetA.load(dbHelper, deviceId);

			sensorSlots.loadSlots(dbHelper, deviceId); 

			// Fill the second item set from the first one.
			
			pageItemSetB.copyFrom(pageItemSetA);

			// Built from controlSlots, so control slots have to be loaded before this line.
			itemList = (AppUtils.DeviceModes.getDeviceProductType(deviceId) == 2) ? new ItemList(controlSlots) : null;

			// Set only after every set has been filled.
			loadedId = deviceId;
		}
	}
}
