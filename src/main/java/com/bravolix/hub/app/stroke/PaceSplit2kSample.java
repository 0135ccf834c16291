/*
 * Extends the outdoor cycling sample with 500m and 2,000m pace. They are exposed on getValue
 * channels 1303 and 1305, the same channels RowingSample uses for these quantities. Both values
 * are appended after the inherited fields in JSON and binary records. The superclass always runs
 * first, so the write order and the read order line up.
 */
package com.bravolix.hub.app.stroke;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Pace-split ergometric sample to 2,000m split time.</p>
 *
 */
public class PaceSplit2kSample extends OutdoorCyclingSample {
    /** pace at 500m */
    public float pace500;
    /** pace at 2,000m */
    public float pace2k;
    /** ctor */
    public PaceSplit2kSample() {
        pace500=0; pace2k=0;
    }

    /**
     * Channels not handled here fall through to the superclass.
     */
    @Override public float getValue(int channel) {
        switch (channel) {
            case 1303: return pace500;
            case 1305: return pace2k;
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
        os.append(",\"pace500\":").append(String.valueOf(pace500));
        os.append(",\"pace2k\":").append(String.valueOf(pace2k));
    }

    @Override public void readJson(int protocol, JSONObject obj) throws JSONException {
        super.readJson(protocol, obj);
        // getDouble throws JSONException when a key is missing, so a record without these keys
        // fails to load.
        pace500 = (float)obj.getDouble("pace500");
        pace2k = (float)obj.getDouble("pace2k");
    }

    @Override public boolean writeBinary(SizedPacketBuffer oss) {
        // The result of the superclass write is ignored, and this method always returns true. The
        // two floats must stay in step with readBinary and with the 8 bytes counted in recordSize.
        super.writeBinary(oss);
        BinaryCodec.Writer.writeFloat(oss, pace500); //0
        BinaryCodec.Writer.writeFloat(oss, pace2k); //+4
        return true;
    }

    @Override public int recordSize(int protocol) {
        return (super.recordSize(protocol) + 8);
    }

    @Override public boolean readBinary(SizedPacketBuffer iss) {
        super.readBinary(iss);
        pace500 = BinaryCodec.Reader.readFloat(iss); //+0
        pace2k = BinaryCodec.Reader.readFloat(iss); //+4
        return true;
    }

}
