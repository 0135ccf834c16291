/*
 * Extends the outdoor cycling sample with two pace values. They are exposed through getValue
 * channels 1300 and 1301 and carried through JSON and binary records after the inherited fields.
 * Each serializer calls the superclass first, so writing and reading see the pace fields in the
 * same place and order.
 */
package com.bravolix.hub.app.stroke;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Pace-split ergometric sample (up to 100m).</p>
 *
 */
public class PaceSplit100Sample extends OutdoorCyclingSample {
    /** pace at 50m */
    public float pace50;
    /** pace at 100m */
    public float pace100;
    /** ctor */
    public PaceSplit100Sample() {
        pace50=0; pace100=0;
    }

    /**
     * Channels not handled here fall through to the superclass.
     */
    @Override public float getValue(int channel) {
        switch (channel) {
            case 1300: return pace50;
            case 1301: return pace100;
            default:break;
        }
        return super.getValue(channel);
    }

    /**
     * Write pace-split sample to JSON format.
     *
     * @param protocol device-hub protocol version
     * @param os output stream
     * @param df double value formatter
     */
    @Override public void writeJson(int protocol, PrintStream os, DecimalFormat df) {
        super.writeJson(protocol, os, df);
        os.append(",\"pace50\":").append(String.valueOf(pace50));
        os.append(",\"pace100\":").append(String.valueOf(pace100));
    }

    @Override public void readJson(int protocol, JSONObject obj) throws JSONException {
        super.readJson(protocol, obj);
        // getDouble throws JSONException when a key is missing, so a record without these keys
        // fails to load.
        pace50 = (float)obj.getDouble("pace50");
        pace100 = (float)obj.getDouble("pace100");
    }

    @Override public boolean writeBinary(SizedPacketBuffer oss) {
        // The result of the superclass write is ignored, and this method always returns true. The
        // two floats here must match readBinary's order and the 8 bytes added in recordSize.
        super.writeBinary(oss);
        BinaryCodec.Writer.writeFloat(oss, pace50); //0
        BinaryCodec.Writer.writeFloat(oss, pace100); //+4
        return true;
    }

    @Override public int recordSize(int protocol) {
        return (super.recordSize(protocol) + 8);
    }

    @Override public boolean readBinary(SizedPacketBuffer iss) {
        super.readBinary(iss);
        pace50 = BinaryCodec.Reader.readFloat(iss); //+0
        pace100 = BinaryCodec.Reader.readFloat(iss); //+4
        return true;
    }

}
