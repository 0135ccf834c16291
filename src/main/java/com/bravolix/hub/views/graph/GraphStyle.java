package com.bravolix.hub.views.graph;

/**
 * Style & Look parameters for the GraphView.
 */
public class GraphStyle {
	
	public int labelCount = 6;

	public boolean showLabels = false;

	/**
	 * Colours are ARGB; shadowColor is the same red as lineColor with alpha 0x88.
	 */
	public int lineColor = 0xffff0000;
	public int shadowColor = 0x88ff0000;
	public int textColor = 0xffffffff;

	public float lineWidth = 2f;
	
	public float pointRadius = 4;

	/**
	 * barWidth example: area width 300, barWidth 0.6 and 10 bars give 18 px per bar.
	 */
	public float pointSpacing = 8;
	/**
	 * Width of bars in bar graphs, as a proportion of the drawing width divided by the bar count.
	 * If negative, the model's own bar width is used instead.
	 */
	public float barWidth = 0.6f;

}
