package com.bravolix.hub.app.stroke;

public class SpeedSplitLap extends SpeedLap {
	@Override
	public void accumulate(Trackpoint baseInterval) {
		super.accumulate(baseInterval);
		// The cast throws ClassCastException for anything but a RowingSample. Every sample counts
		// as one stroke.
		RowingSample rst = (RowingSample) baseInterval;
		strokeCount++;
		distance += rst.distance;
		avgSpeed = (time > 0f) ? (distance / time) : 0f;
		if (maxSpeed < rst.speed) {
			maxSpeed = rst.speed;
		}
		avgCadence = (time > 0f) ? 60f / (time / (float) strokeCount) : 0f;
	}
}
