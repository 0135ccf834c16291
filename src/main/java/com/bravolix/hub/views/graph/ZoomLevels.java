package com.bravolix.hub.views.graph;

import android.util.Pair;

/**
 * Zoom steps and the values derived from the current one.
 */
public class ZoomLevels {

	/**
	 * Available steps, by ascending limit.
	 */
	public ZoomStep[] steps;
	/**
	 * Currently selected step.
	 */
	public ZoomStep current;

	/**
	 * Rounded value the current step was selected for.
	 */
	public int index;

	public double stepX;
	public double stepY;
	public int countX;
	public int countY;

	{
		steps = null;
		current = null;
		index = 0;
		stepX = 0;
		stepY = 0;
		countX = 0;
		countY = 0;
	}

	/**
	 * @param steps Settings for each zoom level; the first one is selected.
	 */
	public ZoomLevels(ZoomStep[] steps) {
		this.steps = steps;
		// steps must hold at least one step.
		this.current = this.steps[0];
		this.index = 0;
		this.stepX = 0;
		this.stepY = 0;
		this.countX = 0;
		this.countY = 0;
	}

	/**
	 * steps stays null here, so stepAt, nearestStep and isNotMax must not run until it is set.
	 */
	public ZoomLevels() {
	}

	/**
	 * First step whose limit is not below the index, else the last step.
	 */
	public ZoomStep stepAt(int index) {
		ZoomStep match = null;
		for (int at = 0; at < steps.length; at++) {
			ZoomStep step = this.steps[at];
			if (index <= step.limit) {
				match = step;
				break;
			}
		}
		if (match == null) {
			match = this.steps[this.steps.length - 1];
		}
		return match;
	}

	/**
	 * Rounds the value up to a multiple of the divisor of its step; 0 gives the divisor itself.
	 */
	public Pair<Integer, ZoomStep> nearestStep(float value) {
		// Example: divisor 5 and value 12.4 give unit 12, rounded down to 10 and then up to 15.
		// Integer division truncates toward zero, so a negative unit becomes 0.
		int unit = Math.round(value);

		ZoomStep step = this.stepAt(unit);
		int nearest = 0;
		if (unit == 0) {
			nearest = step.divisor;
		} else {
			nearest = (unit / step.divisor) * step.divisor;
		}
		if (nearest < unit) {
			nearest += step.divisor;
		}
		return new Pair<Integer, ZoomStep>(nearest, step);
	}

	/**
	 * Takes the step sizes of the step and the point counts they give for the index.
	 */
	public void applyStep(int index, ZoomStep step) {
		this.stepX = step.stepX;
		this.stepY = step.stepY;
		// Example: index 60 and stepX 10 give countX 7 (0, 10, ..., 60). Step sizes must not be
		// zero.
		this.countX = (int)Math.round(index / this.stepX) + 1;
		this.countY = (int)Math.round(index / this.stepY) + 1;
	}

	/**
	 * Whether the current step is not the last one.
	 */
	public boolean isNotMax() {
		// Compares by reference, so only the very object at the end of steps counts as last.
		ZoomStep min = this.steps[this.steps.length - 1];
		return this.current != min;
	}

	/**
	 * Selects the nearest step for the value.
	 */
	public void setCurrentFor(float value) {
		Pair<Integer, ZoomStep> nearest = nearestStep(value);
		index = nearest.first;
		current = nearest.second;
	}

	/**
	 * Applies the nearest step for the value without selecting it.
	 */
	public void applyFor(float value) {
		// index and current stay as they were.
		Pair<Integer, ZoomStep> nearest = nearestStep(value);
		this.applyStep(nearest.first, nearest.second);
	}

	public void zoomTo(float value) {
		this.setCurrentFor(value);
		this.applyStep(index, current);
	}

}
