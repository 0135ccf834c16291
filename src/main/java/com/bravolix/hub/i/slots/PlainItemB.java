/*
 * Item carrying two int fields, indexA and indexB, that start at 0.
 */
package com.bravolix.hub.i.slots;

public class PlainItemB extends Item
{
	public int indexA = 0;
	public int indexB = 0;
}
