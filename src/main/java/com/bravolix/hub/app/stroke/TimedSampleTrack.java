/*
 * TimedSampleTrack is a ten-slot ring buffer of samples, each with a type, id, flags, level,
 * state, value, scale and kind. add writes all fields at tail with the state set to 0, raises peak
 * when the value exceeds it, and advances. The *At readers take an explicit head, while the
 * current* readers use the buffer's own head.
 */
package com.bravolix.hub.app.stroke;

public class TimedSampleTrack extends RingBuffer {

    public short[] types;
    public short[] ids;
    public short[] flags;
    public short[] levels;
    public short[] states;
    public float[] values;
    public float[] scales;
    public short[] kinds;

    public TimedSampleTrack() {
        super(10);

        types = new short[size];
        ids = new short[size];
        flags = new short[size];
        levels = new short[size];
        states = new short[size];
        values = new float[size];
        scales = new float[size];
        kinds = new short[size];
    }

    /**
     * Only value takes part in the peak update, and states always start at 0.
     */
    public void add(short type, short id, short flags, short level, float value, float scale, short kind) {
        kinds[tail] = kind;
        types[tail] = type;
        ids[tail] = id;
        this.flags[tail] = flags;
        this.levels[tail] = level;
        states[tail] = 0;
        values[tail] = value;
        this.scales[tail] = scale;

        if (peak < value) {
            peak = value;
        }

        advance();
    }

    public float valueAt(int head, int offset) {
        return values[offset(head, offset)];
    }

    public short idAt(int head, int offset) {
        return ids[offset(head, offset)];
    }

    public float currentValue(int offset) {
        return valueAt(this.head, offset);
    }

    public short flagAt(int head, int offset) {
        return flags[offset(head, offset)];
    }

    /**
     * This reads the types array through typeAt.
     */
    public short currentFlag(int offset) {
        return typeAt(head, offset);
    }

    public short levelAt(int head, int offset) {
        return levels[offset(head, offset)];
    }

    public short currentId(int offset) {
        return idAt(head, offset);
    }

    public short stateAt(int head, int offset) {
        return states[offset(head, offset)];
    }

    /**
     * This reads the flags array through flagAt.
     */
    public short currentType(int offset) {
        return flagAt(head, offset);
    }

    public short typeAt(int head, int offset) {
        return types[offset(head, offset)];
    }

    public short currentLevel(int offset) {
        return levelAt(head, offset);
    }

    public short currentState(int offset) {
        return stateAt(head, offset);
    }
}
