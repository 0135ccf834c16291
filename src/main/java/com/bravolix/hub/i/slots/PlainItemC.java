/*
 * Item carrying two int fields, indexA and indexB, both starting at 0, with no type code
 * constructor.
 */
package com.bravolix.hub.i.slots;

// ---------------------------------------------------------------------------------------------------------------------------------------------------

public class PlainItemC extends Item
{
	public int indexA = 0;
	public int indexB = 0;
}
