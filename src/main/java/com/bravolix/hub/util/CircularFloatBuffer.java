/*
 * Keeps the latest capacity floats in capacity + 1 slots, so start == end means empty and a full
 * buffer still has one free slot. push writes at end, and advance moves start forward when end
 * catches it, dropping the oldest value. valueAt counts forward from the oldest value; lagOf
 * counts back from end.
 */
package com.bravolix.hub.util;

/**
 * a simple floating point circular buffer
 */
public class CircularFloatBuffer
{
    public final int capacity;
    float[] buffer;
    public int start;
    public int end;

    public CircularFloatBuffer(int capacity)
    {
        this.capacity = capacity;
        buffer = new float[this.capacity + 1];
        reset();
    }

    public int offset(int position, int offset)
    {
        int result = position + offset;

        if (result >= capacity + 1)
        {
            result -= (capacity + 1);
        }

        return result;
    }

    protected int nextIndex(int index)
    {
        return (index == capacity) ? 0 : (index+1);
    }

    public void reset()
    {
        start = 0;
        end = 0;
    }

    public void push(float val)
    {
        buffer[end] = val;
        advance();
    }

    public int lagOf(int lag)
    {
        if (lag <= end)
        {
            return end - lag;
        }
        else
        {
            return capacity - (lag - end - 1);
        }
    }

    /**
     * With capacity 3, pushing five values leaves start at 2, end at 1 and available() at 3, so
     * valueAt(0) is the third value pushed.
     */
    protected void advance()
    {
        if (end == capacity)
        {
            end = 0;

            if (start == 0)
            {
                start++;
            }
        }
        else
        {
            end++;

            if (start == end)
            {
                start = nextIndex(start);
            }
        }
    }

    public float valueAt(int lag) { return buffer[offset(start,lag)]; }

    public int available() { return lagOf(start); }
}
