/*
 * A list item that can hold child items; childCount reports 0 when it was built without children.
 */
package com.bravolix.hub.adapters;

public class ListItemGroup extends SimpleListItem {

	public ListItem[] children;
	
	public ListItemGroup(long id, int labelRes, int iconRes) {
		this(id, labelRes, iconRes, null);
	}
	
	public ListItemGroup(long id, int labelRes, int iconRes, SimpleListItem[] children) {
		super(id, labelRes, iconRes);
		this.children = children;
	}
	
	public int childCount() {
		return children != null ? children.length : 0;
	}
}
