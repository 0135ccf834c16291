package com.bravolix.hub.app;

/** Holds a timestamp. */
public class TimedValue
{
	/** Timestamp of this value. */
	public long timestamp;
}
