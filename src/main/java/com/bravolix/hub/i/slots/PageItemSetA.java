/*
 * Loads one device's items from the database into a keyed list and exposes a fixed set of type
 * codes as named fields. load clears the list, has DbTables.SessionModuleTable.loadSessionModules
 * fill it for the device id, then looks each code up by key. size and get give position access
 * through RecordSource, and findByCode looks up any loaded code. load must run before the fields
 * are read: until then they are null, and ItemTables.load calls it before PageItemSetB.copyFrom
 * reads them.
 */
package com.bravolix.hub.i.slots;

import com.bravolix.hub.database.DatabaseHelper;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.util.KeyedItemList;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

public class PageItemSetA implements RecordSource
{
	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Items keyed by type code.

	public KeyedItemList<Integer, IndexedItem> slots;

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	public IndexedItem slot2000, slot2001, slot2002, slot2003, slot2004, slot2005, slot2006, slot2007, slot2008, slot2009, slot2010, slot2011, slot2012,
	                   slot2013, slot2014, slot2015, slot2016, slot2018, slot2019, slot2020, slot2021, slot2022, slot2023, slot2024, slot2026, slot2027,
	                   slot2028, slot2029, slot2030, slot2031, slot2032, slot2033, slot2034, slot2035, slot2036, slot2037, slot2038, slot2039;
	public IndexedItem slot2100, slot2101, slot2102, slot2103, slot2104, slot2105, slot2106, slot2107, slot2108, slot2109, slot2110;
	public IndexedItem slot2200, slot2201, slot2202, slot2203, slot2204, slot2205, slot2206, slot2207, slot2208, slot2209, slot2210, slot2211, slot2212,
	                   slot2213, slot2214, slot2215, slot2216, slot2217;
	public IndexedItem slot2300, slot2301, slot2302, slot2303, slot2304, slot2305, slot2306, slot2307, slot2308, slot2309, slot2310, slot2311;
	/**
	 * These two are not taken from the loaded list: load creates them afresh each time, so they
	 * never count in size or come back from get, and PageItemSetB does not copy them.
	 */
	public IndexedItem slot2900, slot2901;

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Constructor.

	public PageItemSetA()
	{
		// The list exists from construction, so size returns 0 before the first load.
		slots = new KeyedItemList<Integer, IndexedItem>();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get number of items in list, implements RecordSource interface.

	@Override
	public int size()
	{
		return slots.size();
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Get item from specified position (starting from 0), implements RecordSource interface.

	@Override
	public Item get(int position)
	{
		return slots.getAt(position);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------
	
	public void load(DatabaseHelper dbHelper, int deviceId)
	{
		// Cleared before loading so that a reload for another device does not start from the
		// previous device's items.
		slots.clear();

		// Load items from the database.

		DbTables.SessionModuleTable.loadSessionModules(dbHelper, slots, deviceId);

		// Extract slots.
		
		slot2000 = slots.getByKey(2000); slot2001 = slots.getByKey(2001); slot2002 = slots.getByKey(2002); slot2003 = slots.getByKey(2003); 
		// Every field is reassigned on each load, so no field keeps an item from an earlier
		// device; a code the device lacks leaves its field with whatever getByKey gives for an
		// absent key.
		slot2004 = slots.getByKey(2004); slot2005 = slots.getByKey(2005); slot2006 = slots.getByKey(2006); slot2007 = slots.getByKey(2007); 
		slot2008 = slots.getByKey(2008); slot2009 = slots.getByKey(2009); slot2010 = slots.getByKey(2010); slot2011 = slots.getByKey(2011);
		slot2012 = slots.getByKey(2012); slot2013 = slots.getByKey(2013); slot2014 = slots.getByKey(2014); slot2015 = slots.getByKey(2015);
		// Codes 2017 and 2025 have no fields, so such items, if loaded, are reachable only through
		// get or findByCode.
		slot2016 = slots.getByKey(2016); slot2018 = slots.getByKey(2018); slot2019 = slots.getByKey(2019); slot2020 = slots.getByKey(2020);
		slot2021 = slots.getByKey(2021); slot2022 = slots.getByKey(2022); slot2023 = slots.getByKey(2023); slot2024 = slots.getByKey(2024);
		slot2026 = slots.getByKey(2026); slot2027 = slots.getByKey(2027); slot2028 = slots.getByKey(2028); slot2029 = slots.getByKey(2029);
		slot2030 = slots.getByKey(2030); slot2031 = slots.getByKey(2031); slot2032 = slots.getByKey(2032); slot2033 = slots.getByKey(2033);
		slot2034 = slots.getByKey(2034); slot2035 = slots.getByKey(2035); slot2036 = slots.getByKey(2036); slot2037 = slots.getByKey(2037);
		slot2038 = slots.getByKey(2038); slot2039 = slots.getByKey(2039);
		
		slot2100 = slots.getByKey(2100); slot2101 = slots.getByKey(2101); slot2102 = slots.getByKey(2102); slot2103 = slots.getByKey(2103); 
		slot2104 = slots.getByKey(2104); slot2105 = slots.getByKey(2105); slot2106 = slots.getByKey(2106); slot2107 = slots.getByKey(2107);
		slot2108 = slots.getByKey(2108); slot2109 = slots.getByKey(2109); slot2110 = slots.getByKey(2110);
		
		// PageItemSetB lists the even codes of this group before the odd ones, so the order of
		// these assignments does not decide display order.
		slot2200 = slots.getByKey(2200); slot2201 = slots.getByKey(2201); slot2202 = slots.getByKey(2202); slot2203 = slots.getByKey(2203); 
		slot2204 = slots.getByKey(2204); slot2205 = slots.getByKey(2205); slot2206 = slots.getByKey(2206); slot2207 = slots.getByKey(2207);
		slot2208 = slots.getByKey(2208); slot2209 = slots.getByKey(2209); slot2210 = slots.getByKey(2210); slot2211 = slots.getByKey(2211); 
		slot2212 = slots.getByKey(2212); slot2213 = slots.getByKey(2213); slot2214 = slots.getByKey(2214); slot2215 = slots.getByKey(2215);
		slot2216 = slots.getByKey(2216); slot2217 = slots.getByKey(2217);
		
		slot2300 = slots.getByKey(2300); slot2301 = slots.getByKey(2301); slot2302 = slots.getByKey(2302); slot2303 = slots.getByKey(2303); 
		slot2304 = slots.getByKey(2304); slot2305 = slots.getByKey(2305); slot2306 = slots.getByKey(2306); slot2307 = slots.getByKey(2307);
		slot2308 = slots.getByKey(2308); slot2309 = slots.getByKey(2309); slot2310 = slots.getByKey(2310); slot2311 = slots.getByKey(2311);

		// Each call gives an item with only its type code set and every other field at its
		// default, such as an empty name; a fresh pair on each load drops any edits made to the
		// previous pair.
		slot2900 = new IndexedItem(2900);
		slot2901 = new IndexedItem(2901);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------
	
	public Item findByCode(int typeCode)
	{
		// findByCode(2900) cannot return the slot2900 object, because that item is created outside
		// the list and never added to it.
		return slots.getByKey(typeCode);
	}
}
