/*
 * Holds one calibration reading: a value plus an index that stays negative until it is assigned.
 * Static helpers turn both into text, and an unset index becomes an empty string.
 */
package com.bravolix.hub.app.calibration;

public class DataPoint
{
    public double value;
    public int index; // negative when not set
    public boolean hidden;

    public DataPoint(double value, int index)
    {
        this(value, index, false);
    }

    public DataPoint(double value, int index, boolean hidden)
    {
        this.value = value;
        this.index = index;
        this.hidden = hidden;
    }

    /**
     * Formats with one decimal in the default locale, so the decimal separator may be a comma.
     */
    public static String formatValue(double value)
    {
        return String.format("%.1f", value);
    }

    public static String formatIndex(int value)
    {
        return value >= 0
            ? String.valueOf(value)
            : "";
    }

    public String valueText()
    {
        return DataPoint.formatValue(value);
    }

    public String indexText()
    {
        return DataPoint.formatIndex(index);
    }
}
