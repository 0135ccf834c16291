/*
 * Extends the outdoor cycling sample with 200m, 500m and 1,000m pace. They are exposed on getValue
 * channels 1302, 1303 and 1304 and serialized after the inherited fields in JSON and binary form.
 * Every reader and writer delegates to the superclass before handling its own three values, so the
 * field order is the same in both directions.
 */
package com.bravolix.hub.app.stroke;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Pace-split ergometric sample with 200m, 500m and 1,000m paces.</p>
 *
 */
public class PaceSplitSample extends OutdoorCyclingSample {
    /** pace at 200m */
    public float pace200;
    /** pace at 500m */
    public float pace500;
    /** pace at 1,000m */
    public float pace1k;
    /** ctor */
    public PaceSplitSample() {
        pace200=0; pace500=0; pace1k=0;
    }

    /**
     * Channel 1303 matches the pace500 channel in PaceSplit2kSample and RowingSample. Unknown
     * channels fall through to the superclass.
     */
    @Override public float getValue(int channel) {
        switch (channel) {
            case 1302: return pace200;
            case 1303: return pace500;
            case 1304: return pace1k;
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
        os.append(",\"pace200\":").append(String.valueOf(pace200));
        os.append(",\"pace500\":").append(String.valueOf(pace500));
        os.append(",\"pace1k\":").append(String.valueOf(pace1k));
    }

    @Override public void readJson(int protocol, JSONObject obj) throws JSONException {
        super.readJson(protocol, obj);
        // getDouble throws JSONException when a key is missing, so a record without any of these
        // three keys fails to load.
        pace200 = (float)obj.getDouble("pace200");
        pace500 = (float)obj.getDouble("pace500");
        pace1k = (float)obj.getDouble("pace1k");
    }

    @Override public boolean writeBinary(SizedPacketBuffer oss) {
        // The result of the superclass write is ignored, and this method always returns true. The
        // three floats give 12 bytes, which must agree with recordSize and with the order in
        // readBinary.
        super.writeBinary(oss);
        BinaryCodec.Writer.writeFloat(oss, pace200); //0
        BinaryCodec.Writer.writeFloat(oss, pace500); //+4
        BinaryCodec.Writer.writeFloat(oss, pace1k); //+8
        return true;
    }

    @Override public int recordSize(int protocol) {
        return (super.recordSize(protocol) + 12);
    }

    @Override public boolean readBinary(SizedPacketBuffer iss) {
        super.readBinary(iss);
        pace200 = BinaryCodec.Reader.readFloat(iss); //+0
        pace500 = BinaryCodec.Reader.readFloat(iss); //+4
        pace1k = BinaryCodec.Reader.readFloat(iss); //+8
        return true;
    }

}
