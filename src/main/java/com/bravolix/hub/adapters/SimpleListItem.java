/*
 * A plain ListItem keeping its id, label resource and icon resource in public mutable fields that
 * the getters return directly.
 */
package com.bravolix.hub.adapters;

public class SimpleListItem implements ListItem {

	public long id;
	public int labelRes;
	public int iconRes;
	
	public SimpleListItem(long id, int labelRes, int iconRes) {
		this.id = id;
		this.labelRes = labelRes;
		this.iconRes = iconRes;
	}
	
	@Override
	public long getId() {
		return id;
	}

	@Override
	public int getLabelRes() {
		return labelRes;
	}

	@Override
	public int getIconRes() {
		return iconRes;
	}

}
