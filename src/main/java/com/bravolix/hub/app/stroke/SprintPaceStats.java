/*
 * Adds four pace floats (pace50Avg, pace50Max, pace100Avg and pace100Max) on top of the stroke
 * rate metrics class. Each is exposed by tag, by JSON key and by binary slot, after the
 * superclass's own data and in the same order in every channel.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class SprintPaceStats extends StrokeRateMetrics {
  public float pace50Avg;
  public float pace50Max;
  public float pace100Avg;
  public float pace100Max;

  @Override
  public float getValue(int dataTag) {
    // Tags 2300–2303 map here. Tags 2304, 2305 and any other value fall through to the superclass.
    // Tags 2306, 2307, 2310 and 2311 belong to RowPaceStats, which extends the same superclass.
    switch(dataTag) {
      case 2300: return pace50Avg;
      case 2301: return pace50Max;
      case 2302: return pace100Avg;
      case 2303: return pace100Max;
      default: return super.getValue(dataTag);
    }
  }

  @Override
  public void writeFields(int format, PrintStream ps, DecimalFormat dec3f) {
    super.writeFields(format, ps, dec3f);
    ps.append(",\"pace50_avg\":");
    ps.append(String.valueOf(pace50Avg));
    ps.append(",\"pace50_max\":");
    ps.append(String.valueOf(pace50Max));
    ps.append(",\"pace100_avg\":");
    ps.append(String.valueOf(pace100Avg));
    ps.append(",\"pace100_max\":");
    ps.append(String.valueOf(pace100Max));
  }

  @Override
  public void readFields(int format, JSONObject data) throws JSONException {
    // getDouble throws JSONException if any of the four keys is absent, and each value is narrowed
    // to float.
    super.readFields(format, data);
    pace50Avg = (float) data.getDouble("pace50_avg");
    pace50Max = (float) data.getDouble("pace50_max");
    pace100Avg = (float) data.getDouble("pace100_avg");
    pace100Max = (float) data.getDouble("pace100_max");
  }

  @Override
  public boolean writeTo(SizedPacketBuffer buf) {
    super.writeTo(buf);
    BinaryCodec.Writer.writeFloat(buf, pace50Avg);
    BinaryCodec.Writer.writeFloat(buf, pace50Max);
    BinaryCodec.Writer.writeFloat(buf, pace100Avg);
    BinaryCodec.Writer.writeFloat(buf, pace100Max);
    return true;
  }

  @Override
  public int byteSize(int format) {
    // Adds 4 × Float.BYTES = 16 bytes regardless of format.
    return super.byteSize(format)
      +Float.BYTES * 4;
  }

  @Override
  public boolean readFrom(SizedPacketBuffer buf) {
    // Reads superclass data first, then the four floats in exactly the order writeTo wrote them.
    super.readFrom(buf);
    pace50Avg = BinaryCodec.Reader.readFloat(buf);
    pace50Max = BinaryCodec.Reader.readFloat(buf);
    pace100Avg = BinaryCodec.Reader.readFloat(buf);
    pace100Max = BinaryCodec.Reader.readFloat(buf);
    return true;
  }
}
