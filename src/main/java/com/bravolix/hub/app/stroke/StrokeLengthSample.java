/*
 * Trackpoint carrying a stroke length and a StrokeCurve signal. The length is exposed on channel
 * 1101. Both the length and the signal are serialized after the inherited fields, in JSON and in
 * binary form, with the superclass handled first each time.
 */
package com.bravolix.hub.app.stroke;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Stroke length sample value with signal samples.</p>
 *
 */
public class StrokeLengthSample extends Trackpoint {
    public StrokeCurve signal;
    public float strokeLength;

    public StrokeLengthSample() {
        signal = new StrokeCurve();
        strokeLength = 0;
    }

    /**
     * Only channel 1101 is handled here. Every other channel falls through to the superclass.
     */
    @Override public float getValue(int channel) {
        switch (channel) {
            case 1101: return strokeLength;
            default: break;
        }
        return super.getValue(channel);
    }

    @Override public void writeJson(int protocol, PrintStream os, DecimalFormat df) {
        super.writeJson(protocol, os, df);
        os.append(",\"str_len\":").append(String.valueOf(strokeLength));
        os.append(",\"signal\":");
        signal.writeJson(protocol, os, df);
    }

    @Override public void readJson(int protocol, JSONObject obj) throws JSONException {
        super.readJson(protocol, obj);
        // getDouble and getJSONObject throw JSONException when their key is missing, so both
        // str_len and signal are required.
        strokeLength = (float)obj.getDouble("str_len");
        signal.readJson(protocol, obj.getJSONObject("signal"));
    }

    @Override public boolean writeBinary(SizedPacketBuffer oss) {
        super.writeBinary(oss);
        BinaryCodec.Writer.writeFloat(oss, strokeLength); //0
        // The binary layout is a 4-byte float followed by the curve. recordSize adds those same 4
        // bytes plus the curve's size, and readBinary reads in the same order.
        signal.writeTo(oss); //+4
        return true;
    }

    @Override public int recordSize(int protocol) {
        return (super.recordSize(protocol) + 4 + signal.sizeBytes(protocol));
    }

    @Override public boolean readBinary(SizedPacketBuffer iss) {
        super.readBinary(iss);
        strokeLength = BinaryCodec.Reader.readFloat(iss); //0
        signal.readFrom(iss); //+4
        return true;
    }

    /**
     * Lets series builders reach the curve through the common Trackpoint interface.
     */
    @Override public SampleProcessor getSignal() { return signal; }
}
