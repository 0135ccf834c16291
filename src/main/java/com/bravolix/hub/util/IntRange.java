/*
 * Holds an inclusive range of ints: start 3 and end 5 give length 3, and any end below start gives
 * 0.
 */
package com.bravolix.hub.util;

public class IntRange
{
    public int start;
    public int end;

    public IntRange()
    {
        this(0,0);
    }

    public IntRange(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    public int length()
    {
        return (end >= start) ? (end-start)+1 : 0;
    }
}
