/*
 * Holds a latitude and longitude and moves them between JSON and a fixed-width binary record. The
 * record is a flag byte followed by two 8-byte doubles, 17 bytes in all. writePlaceholder, and
 * read on a false flag, both skip the same 16 bytes, so later fields stay aligned whether or not a
 * point is present. JSON uses the keys "lat" and "long" in both directions.
 */
package com.bravolix.hub.util;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Padding;
import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;

public class GeoPoint
{
    public double lat;
    public double lng;

    public void writeJson(PrintStream threadSafeWriter, DecimalFormat threadSafeNumberFormat)
    {
        threadSafeWriter.append("{");
        threadSafeWriter.append("\"lat\":");
        threadSafeWriter.append(String.valueOf(lat));
        threadSafeWriter.append(",\"long\":");
        threadSafeWriter.append(String.valueOf(lng));
        threadSafeWriter.append("}");
    }

    public void readJson(JSONObject obj) throws JSONException
    {
        lat = obj.getDouble("lat");
        lng = obj.getDouble("long");
    }

    public static int protocolVersion() { return PROTOCOL_VERSION; }

    public boolean write(PacketBuffer buffer)
    {
        Writer.writeBoolean(buffer, true);
        Writer.writeDouble(buffer, lat);
        Writer.writeDouble(buffer, lng);

        return true;
    }

    public static void writePlaceholder(PacketBuffer buffer)
    {
        Writer.writeBoolean(buffer, false);
        Padding.skip(buffer);
        Padding.skip(buffer);
    }

    /**
     * Returns the flag; when it is false, lat and lng keep their previous values.
     */
    public boolean read(PacketBuffer buffer)
    {
        boolean result;

        result = Reader.readBoolean(buffer);

        if (result)
        {
            lat = Reader.readDouble(buffer);
            lng = Reader.readDouble(buffer);
        }
        else
        {
            Padding.skip(buffer);
            Padding.skip(buffer);
        }

        return result;
    }

    private static final int PROTOCOL_VERSION = 17;

    public GeoPoint()
    {
        this(0, 0);
    }

    public GeoPoint(double lat, double lng)
    {
        this.lat = lat;
        this.lng = lng;
    }
}
