/*
 * RangeTrack is a five-slot ring buffer in which each entry holds a minimum and a maximum value,
 * matching scales and weights, and short ids, flags, kinds and levels. add writes the entry at
 * tail, raises the shared peak and advances the ring. The readers locate a slot from a head and an
 * offset through the inherited offset().
 */
package com.bravolix.hub.app.stroke;

public class RangeTrack extends RingBuffer {

    public short[] ids;
    public short[] flags;
    public short[] kinds;
    public short[] levels;

    public float[] minValues;
    public float[] maxValues;

    public float[] minScales;
    public float[] maxScales;

    public float[] minWeights;
    public float[] maxWeights;

    public RangeTrack() {
        // The arrays are created after super so that they use the size field the ring buffer has
        // just set.
        super(5);

        ids = new short[size];
        flags = new short[size];
        kinds = new short[size];
        levels = new short[size];

        minValues = new float[size];
        maxValues = new float[size];

        minScales = new float[size];
        maxScales = new float[size];

        minWeights = new float[size];
        maxWeights = new float[size];
    }

    /**
     * Weights start at 0 for every new entry. peak grows by the larger of the two values: minValue
     * when minValue >= maxValue, otherwise maxValue. Example: min 3 and max 7 raise a peak of 5 to
     * 7. Nothing in add lowers peak.
     */
    public void add(short id, short flags, short kind, short level, float minValue, float maxValue, float minScale, float maxScale) {
        this.ids[tail] = id;
        this.flags[tail] = flags;
        this.kinds[tail] = kind;
        this.levels[tail] = level;

        minValues[tail] = minValue;
        maxValues[tail] = maxValue;

        minScales[tail] = minScale;
        maxScales[tail] = maxScale;

        minWeights[tail] = 0;
        maxWeights[tail] = 0;

        if (minValue >= maxValue) {
            if (peak < minValue) {
                peak = minValue;
            }
        } else {
            if (peak < maxValue) {
                peak = maxValue;
            }
        }

        advance();
    }

    /**
     * An offset() result of -1 is returned as 0 rather than being used as an index.
     */
    public float minValueAt(int head, int offset) {
        return offset(head, offset) == -1 ? 0 : minValues[offset(head, offset)];
    }

    public float maxValueAt(int head, int offset) {
        return offset(head, offset) == -1 ? 0 : maxValues[offset(head, offset)];
    }

    public float currentMinValue(int offset) {
        return minValueAt(head, offset);
    }

    /**
     * The weight and scale readers do not test for -1, so a -1 from offset() here raises
     * ArrayIndexOutOfBoundsException.
     */
    public float minWeightAt(int head, int offset) {
        return minWeights[offset(head, offset)];
    }

    public float currentMaxValue(int offset) {
        return maxValueAt(head, offset);
    }

    public float maxWeightAt(int head, int offset) {
        return maxWeights[offset(head, offset)];
    }

    public float currentMinScale(int offset) {
        return minScales[offset(head, offset)];
    }

    public float currentMaxScale(int offset) {
        return maxScales[offset(head, offset)];
    }

}
