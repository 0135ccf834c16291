package com.bravolix.hub.app.stroke;

public class PaceLap extends SpeedLap {

	@Override
	public void accumulate(Trackpoint baseInterval) {
		// Every sample counts as one stroke. Speed is handled separately in accumulateSpeed.
		super.accumulate(baseInterval);
		strokeCount++;
		avgCadence = (time > 0f) ? (60f / (time / (float) strokeCount)) : 0f;
	}

	/**
	 * Adds no time, so avgSpeed divides by the lap time accumulated so far. Requires a RowingSample.
	 */
	public void accumulateSpeed(Trackpoint baseInterval) {
		RowingSample rst = (RowingSample) baseInterval;
		distance += rst.distance;
		avgSpeed = (time > 0f) ? (distance / time) : 0f;
		if (maxSpeed < rst.speed) {
			maxSpeed = rst.speed;
		}
	}
}
