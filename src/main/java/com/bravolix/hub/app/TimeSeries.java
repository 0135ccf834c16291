package com.bravolix.hub.app;

/**
 * A named series of UTC times in milliseconds, oldest first (ReportsScreen reads times[0] as
 * the first recorded date).
 */
public class TimeSeries
{
	public String name;
	public long[] times = new long[0];

	public TimeSeries(String name)
	{
		this.name = name;
	}
}
