/*
 * Pairs a tab's numeric value with its display label.
 */
package com.bravolix.hub.app.options;

public class OptionItem {

	int value;
	String label;
	
	public OptionItem(int value, String label) {
		this.value = value;
		this.label = label;
	}
}
