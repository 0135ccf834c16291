package com.bravolix.hub.views.graph;

/**
 * A zoom level: the limit up to which it applies, its rounding divisor and its step sizes.
 */
public class ZoomStep {
	/**
	 * Highest value this step is chosen for.
	 */
	public int limit;
	
	public int unit;

	/**
	 * Values are rounded up to multiples of this.
	 */
	public int divisor;
	
	public double stepX;
	public double stepY;
	
	/**
	 * The arguments come in the order unit, limit, divisor, which differs from the field order.
	 */
	public ZoomStep(int unit, int limit, int divisor, double stepX, double stepY) {
		this.unit = unit;
		this.limit = limit;
		this.divisor = divisor;
		this.stepX = stepX;
		this.stepY = stepY;
	}

}
