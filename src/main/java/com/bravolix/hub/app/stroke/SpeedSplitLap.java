package com.bravolix.hub.app.stroke;

public class SpeedSplitLap extends SpeedLap {
	@Override
	public void accumulate(Trackpoint baseInterval) {
		super.accumulate(baseInterval);
		// The samples of this lap's device type are RunningSamples. Every sample counts
		// as one stroke.
		RunningSample rst = (RunningSample) baseInterval;
		strokeCount++;
		distance += rst.distance;
		avgSpeed = (time > 0f) ? (distance / time) : 0f;
		if (maxSpeed < rst.speed) {
			maxSpeed = rst.speed;
		}
		avgCadence = (time > 0f) ? 60f / (time / (float) strokeCount) : 0f;
	}
}
