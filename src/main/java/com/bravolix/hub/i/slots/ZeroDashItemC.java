/*
 * PlainItemB that formats a zero value as "-" instead of a number.
 */
package com.bravolix.hub.i.slots;

import com.bravolix.hub.util.MiscUtils;

public class ZeroDashItemC extends PlainItemB
{
	@Override
	public String format(double value)
	{
		return (value == 0) ? "-" : MiscUtils.formatDuration(value, maxDecimals, minDecimals);
	}
}
