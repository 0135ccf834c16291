/*
 * Per-series drawing settings: a sides bit mask (2 fills, 1 strokes), stroke width, and ARGB
 * stroke and fill colors; the copy constructor clones them field by field.
 */
package com.bravolix.hub.views.polar;

public class PolarStyle {
	public int sides;
	public float strokeWidth;
	public int strokeColor;
	public int fillColor;
	
	public PolarStyle() {
		super();
		// stroke and fill
		sides = 3;
		strokeWidth = 4.0f;
		strokeColor = 0xFFFF0000;
		fillColor   = 0x33FF0000;
	}
	
	public PolarStyle(PolarStyle other) {
		this.sides        = other.sides;
		this.strokeWidth  = other.strokeWidth;
		this.strokeColor  = other.strokeColor;
		this.fillColor    = other.fillColor;
	}
}
