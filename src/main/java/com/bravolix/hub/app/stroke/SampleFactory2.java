/*
 * Chooses which segment container to build. BaseFactory creates a plain SegmentList,
 * ExtendedFactory creates a StrokeSet, and the base class returns null.
 */
package com.bravolix.hub.app.stroke;

public class SampleFactory2 <T extends Trackpoint> {
    public SegmentList create() { return null; }

    public static class BaseFactory <T extends Trackpoint> extends SampleFactory2 {
        @Override
        public SegmentList create() {
            return new SegmentList<T>();
        }
    }

    public static class ExtendedFactory <T extends Trackpoint> extends SampleFactory2 {
        @Override
        public SegmentList create() {
            return new StrokeSet<T>();
        }
    }
}
