package com.bravolix.hub.app.stroke;

//! Indoor cycling trackpoint
public class IndoorCyclingSample extends CyclingSample
{
	/**
	 * A distinct type only. Fields and format are those of CyclingSample.
	 */
	public IndoorCyclingSample()
	{
		super();
	}
	// interface is shared with cycling
};
