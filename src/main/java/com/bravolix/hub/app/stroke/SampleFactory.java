/*
 * Chooses the concrete sample type for a kind of session. Each nested factory overrides
 * createSample to return a new instance on every call, while the base class returns null. This
 * lets code holding a SampleFactory create samples without naming the concrete class.
 */
package com.bravolix.hub.app.stroke;

public class SampleFactory {
	/**
	 * Returns null, so a caller given a plain SampleFactory must handle a null sample.
	 */
	public Trackpoint createSample() {
		return null;
	}

	public static class RowingFactory extends SampleFactory {
		@Override
		public Trackpoint createSample() {
			return new PaceSplit100Sample();
		}
	}

	; // RowingFactory

	public static class PoolSwimFactory extends SampleFactory {
		@Override
		public Trackpoint createSample() {
			return new RowingSample();
		}
	}

	public static class RunningFactory extends SampleFactory {
		@Override
		public Trackpoint createSample() {
			return new RunningSample();
		}
	}

	public static class StrokeFactory extends SampleFactory {
		@Override
		public Trackpoint createSample() {
			return new PaceSplitSample();
		}
	}

	public static class RepetitionFactory extends SampleFactory {
		@Override
		public Trackpoint createSample() {
			return new RepetitionSample();
		}
	}
	public static class HeartRateFactory extends SampleFactory {
		@Override
		public Trackpoint createSample() {
			return new PaceSplit2kSample();
		}
	}
	public static class OutdoorCyclingFactory extends SampleFactory {
		@Override
		public Trackpoint createSample() {
			return new OutdoorCyclingSample();
		}
	}

	public static class IndoorCyclingFactory extends SampleFactory
	{
		@Override
		public Trackpoint createSample()
		{
			return new IndoorCyclingSample();
		}
	}

	public static class AdvancedCyclingFactory extends SampleFactory
	{
		@Override
		public Trackpoint createSample()
		{
			return new AdvancedCyclingSample();
		}
	}
}
;
