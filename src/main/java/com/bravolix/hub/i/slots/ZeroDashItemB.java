/*
 * IndexedItem that formats a value of exactly zero as "-" instead of a number.
 */
package com.bravolix.hub.i.slots;

import com.bravolix.hub.util.MiscUtils;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

public class ZeroDashItemB extends IndexedItem 
{
	@Override
	public String format(double value)
	{
		// The test is exact, so 0.0 and -0.0 give "-" while 0.0001 is formatted.
		return (value == 0) ? "-" : MiscUtils.formatDuration(value, maxDecimals, minDecimals);
	}
}
