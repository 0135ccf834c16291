/*
 * Contract for list entries: a numeric id plus label and icon resource ids.
 */
package com.bravolix.hub.adapters;

public interface ListItem {
	public abstract long getId();
	public abstract int getLabelRes();
	public abstract int getIconRes();
}
