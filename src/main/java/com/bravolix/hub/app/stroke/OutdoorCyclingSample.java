package com.bravolix.hub.app.stroke;

//! Outdoor cycling trackpoint
public class OutdoorCyclingSample extends CyclingSample
{
	/**
	 * A distinct type only. All fields and serialization come from CyclingSample.
	 */
	public OutdoorCyclingSample()
	{
		super();
	}
	// interface is shared with cycling
};
