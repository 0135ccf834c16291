/*
 * Shares the items of a loaded PageItemSetA and arranges them in a fixed order for position
 * access. copyFrom first copies the named slot references, then clears the keyed list and adds the
 * slots again in a hand-picked sequence, which size and get then expose through RecordSource.
 * Items are shared, not duplicated, so a change to an item through either set shows in both.
 * copyFrom must follow PageItemSetA.load, as ItemTables.load arranges, because it only reads the
 * source's fields.
 */
package com.bravolix.hub.i.slots;

import com.bravolix.hub.util.KeyedItemList;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

public class PageItemSetB implements RecordSource
{
	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Items copied from a PageItemSetA, kept in display order.

	public KeyedItemList<Integer, IndexedItem> slots;

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	public IndexedItem slot2000, slot2001, slot2002, slot2003, slot2004, slot2005, slot2006, slot2007, slot2008, slot2009, slot2010, slot2011, slot2012,
	                   slot2013, slot2014, slot2015, slot2016, slot2018, slot2019, slot2020, slot2021, slot2022, slot2023, slot2024, slot2026, slot2027,
	                   slot2028, slot2029, slot2030, slot2031, slot2032, slot2033, slot2034, slot2035, slot2036, slot2037, slot2038, slot2039;
	/**
	 * Holds the same codes as PageItemSetA except 2900 and 2901, which copyFrom never copies.
	 */
	public IndexedItem slot2100, slot2101, slot2102, slot2103, slot2104, slot2105, slot2106, slot2107, slot2108, slot2109, slot2110;
	public IndexedItem slot2200, slot2201, slot2202, slot2203, slot2204, slot2205, slot2206, slot2207, slot2208, slot2209, slot2210, slot2211, slot2212,
	                   slot2213, slot2214, slot2215, slot2216, slot2217;
	public IndexedItem slot2300, slot2301, slot2302, slot2303, slot2304, slot2305, slot2306, slot2307, slot2308, slot2309, slot2310, slot2311;

	// -----------------------------------------------------------------------------------------------------------------------------------------------

	// Constructor.

	public PageItemSetB()
	{
		// Empty until copyFrom runs, so size returns 0 before that.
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
		// Positions follow the add order in copyFrom rather than code order: with all 79 slots
		// added, get(0) is slot2002, get(1) slot2009 and get(2) slot2200.
		return slots.getAt(position);
	}

	// -----------------------------------------------------------------------------------------------------------------------------------------------
	
	public void copyFrom(PageItemSetA srcSet)
	{
		// Only references are copied: slot2000 here and srcSet.slot2000 are one object, and a
		// later load of the source replaces its fields but not these until copyFrom runs again.
		slot2000 = srcSet.slot2000; slot2038 = srcSet.slot2038; 
		slot2039 = srcSet.slot2039;
		
		slot2001 = srcSet.slot2001; slot2036 = srcSet.slot2036; slot2037 = srcSet.slot2037;

		slot2002 = srcSet.slot2002; slot2003 = srcSet.slot2003; slot2004 = srcSet.slot2004;  
		slot2005 = srcSet.slot2005; slot2006 = srcSet.slot2006; 
		
		slot2300 = srcSet.slot2300; slot2301 = srcSet.slot2301; slot2302 = srcSet.slot2302; slot2303 = srcSet.slot2303; slot2304 = srcSet.slot2304; 
		slot2305 = srcSet.slot2305; slot2306 = srcSet.slot2306; slot2307 = srcSet.slot2307; slot2308 = srcSet.slot2308; slot2309 = srcSet.slot2309; 
		slot2310 = srcSet.slot2310; slot2311 = srcSet.slot2311;

		slot2007 = srcSet.slot2007; slot2008 = srcSet.slot2008;
		
		slot2200 = srcSet.slot2200; slot2201 = srcSet.slot2201; slot2202 = srcSet.slot2202; slot2203 = srcSet.slot2203; slot2204 = srcSet.slot2204; 
		slot2205 = srcSet.slot2205; slot2206 = srcSet.slot2206; slot2207 = srcSet.slot2207; slot2208 = srcSet.slot2208; slot2209 = srcSet.slot2209; 
		slot2210 = srcSet.slot2210; slot2211 = srcSet.slot2211; slot2212 = srcSet.slot2212; slot2213 = srcSet.slot2213; slot2214 = srcSet.slot2214; 
		slot2215 = srcSet.slot2215; slot2216 = srcSet.slot2216; slot2217 = srcSet.slot2217;

		slot2009 = srcSet.slot2009; slot2010 = srcSet.slot2010; slot2011 = srcSet.slot2011; slot2012 = srcSet.slot2012; slot2013 = srcSet.slot2013; 
		slot2014 = srcSet.slot2014; slot2015 = srcSet.slot2015; slot2016 = srcSet.slot2016;
		slot2026 = srcSet.slot2026; slot2027 = srcSet.slot2027; slot2028 = srcSet.slot2028; slot2029 = srcSet.slot2029; slot2030 = srcSet.slot2030; 
		slot2031 = srcSet.slot2031; slot2032 = srcSet.slot2032; slot2033 = srcSet.slot2033; slot2034 = srcSet.slot2034; slot2035 = srcSet.slot2035;
		
		slot2018 = srcSet.slot2018; slot2019 = srcSet.slot2019; slot2020 = srcSet.slot2020; slot2021 = srcSet.slot2021; slot2022 = srcSet.slot2022; 
		slot2023 = srcSet.slot2023; slot2024 = srcSet.slot2024;

		slot2100 = srcSet.slot2100; slot2101 = srcSet.slot2101; slot2102 = srcSet.slot2102; slot2103 = srcSet.slot2103; 
		slot2104 = srcSet.slot2104; slot2105 = srcSet.slot2105; slot2106 = srcSet.slot2106; slot2107 = srcSet.slot2107;
		slot2108 = srcSet.slot2108; slot2109 = srcSet.slot2109; slot2110 = srcSet.slot2110;

		// Fill slot collection.
		
		slots.clear();
		
		// The list is cleared and filled only after every field above is assigned, because the
		// adds read those fields, and calling copyFrom again rebuilds the order rather than
		// appending to it. This first block holds twelve entries: 2002, 2009, the even codes 2200
		// to 2216 in the order 00, 06, 08, 02, 10, 12, 04, 14, 16, then 2003.
		slots.addNonNull(slot2002); slots.addNonNull(slot2009); slots.addNonNull(slot2200); slots.addNonNull(slot2206);
		slots.addNonNull(slot2208); slots.addNonNull(slot2202); slots.addNonNull(slot2210); slots.addNonNull(slot2212);
		slots.addNonNull(slot2204); slots.addNonNull(slot2214); slots.addNonNull(slot2216); slots.addNonNull(slot2003);

		// The next sixteen run 2001, 2036, 2037, 2000, 2038, 2039, then the odd 22xx codes in the
		// matching order and 2004; with all slots added each odd code sits sixteen places after
		// its even partner, as 2200 at position 2 and 2201 at position 18.
		slots.addNonNull(slot2001); slots.addNonNull(slot2036); slots.addNonNull(slot2037); slots.addNonNull(slot2000);
		slots.addNonNull(slot2038); slots.addNonNull(slot2039); slots.addNonNull(slot2201); slots.addNonNull(slot2207);
		slots.addNonNull(slot2209); slots.addNonNull(slot2203); slots.addNonNull(slot2211); slots.addNonNull(slot2213);
		slots.addNonNull(slot2205); slots.addNonNull(slot2215); slots.addNonNull(slot2217); slots.addNonNull(slot2004);
		
		// Positions 28 to 37 hold 2007, 2005, the even 23xx codes, then 2008 and 2006.
		slots.addNonNull(slot2007); slots.addNonNull(slot2005); slots.addNonNull(slot2300); slots.addNonNull(slot2302);
		slots.addNonNull(slot2304); slots.addNonNull(slot2306); slots.addNonNull(slot2308); slots.addNonNull(slot2310); 
		slots.addNonNull(slot2008); slots.addNonNull(slot2006);

		// The odd 23xx codes take positions 38 to 43, each eight places after its even partner, as
		// 2300 at 30 and 2301 at 38.
		slots.addNonNull(slot2301); slots.addNonNull(slot2303); slots.addNonNull(slot2305); slots.addNonNull(slot2307);
		slots.addNonNull(slot2309); slots.addNonNull(slot2311);
	
		// Even codes 2010 to 2016 come before odd 2011 to 2015; 2026 to 2035 then run in plain
		// code order.
		slots.addNonNull(slot2010); slots.addNonNull(slot2012); slots.addNonNull(slot2014);
		slots.addNonNull(slot2016); slots.addNonNull(slot2011); slots.addNonNull(slot2013);
		slots.addNonNull(slot2015); 

		slots.addNonNull(slot2026); slots.addNonNull(slot2027); slots.addNonNull(slot2028);
		slots.addNonNull(slot2029); slots.addNonNull(slot2030); slots.addNonNull(slot2031);
		slots.addNonNull(slot2032); slots.addNonNull(slot2033); slots.addNonNull(slot2034);
		slots.addNonNull(slot2035);
		
		// 2018 to 2024 again put the even codes before the odd ones.
		slots.addNonNull(slot2018); slots.addNonNull(slot2020);
		slots.addNonNull(slot2022); slots.addNonNull(slot2024); slots.addNonNull(slot2019);
		slots.addNonNull(slot2021); slots.addNonNull(slot2023); 
		
		// 2100 to 2107 follow the same even-then-odd pattern, while 2108 to 2110 close the list in
		// code order; with all slots added the last position is 78, holding slot2110.
		slots.addNonNull(slot2100); slots.addNonNull(slot2102);
		slots.addNonNull(slot2104); slots.addNonNull(slot2106); slots.addNonNull(slot2101);
		slots.addNonNull(slot2103); slots.addNonNull(slot2105); slots.addNonNull(slot2107);
		slots.addNonNull(slot2108); slots.addNonNull(slot2109); slots.addNonNull(slot2110);
	}
}
