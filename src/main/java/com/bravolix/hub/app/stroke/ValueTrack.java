/*
 * ValueTrack is a ring buffer, five slots by default, whose entries hold an id, flags, value,
 * scale and weight. add stores the entry at tail with its weight set to 0, raises peak when the
 * value exceeds it, and advances. The readers resolve a slot from a head and an offset through
 * offset().
 */
package com.bravolix.hub.app.stroke;

public class ValueTrack extends RingBuffer {

    public short[] ids;
    public short[] flags;
    public float[] values;
    public float[] scales;
    public float[] weights;

    public ValueTrack() {
        this(5);
    }

    /**
     * The arrays are sized from this.size, the value stored by the superclass constructor.
     */
    public ValueTrack(int size) {
        super(size);

        ids = new short[this.size];
        flags = new short[this.size];
        values = new float[this.size];
        scales = new float[this.size];
        weights  = new float[this.size];
    }

    /**
     * peak only rises here. For example, adding 4 after a peak of 6 leaves the peak at 6.
     */
    public void add(short id, short flags, float value, float scale) {
        ids[tail] = id;
        this.flags[tail] = flags;
        values[tail] = value;
        scales[tail] = scale;
        weights[tail] = 0;

        if (peak < value) {
            peak = value;
        }

        advance();
    }

    public float valueAt(int head, int offset) {
        return values[offset(head, offset)];
    }

    public float weightAt(int head, int offset) {
        return weights[offset(head, offset)];
    }

    public float currentValue(int offset) {
        return valueAt(head, offset);
    }

    public float currentWeight(int offset) {
        return weightAt(head, offset);
    }
}
