/*
 * Adds four pace floats (pace500Avg, pace500Max, pace2kAvg and pace2kMax) on top of the stroke
 * rate metrics class. Each is exposed by tag, by JSON key and by binary slot, always after the
 * superclass's own data and in the same order in every channel.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class RowPaceStats extends StrokeRateMetrics {
  public float pace500Avg;
  public float pace500Max;
  public float pace2kAvg;
  public float pace2kMax;

  @Override
  public float getValue(int dataTag) {
    // Tags 2306, 2307, 2310 and 2311 are the same ones RowStats uses for its same-named pace
    // fields. Tags 2308, 2309 and any other value go to the superclass.
    switch(dataTag) {
      case 2306: return pace500Avg;
      case 2307: return pace500Max;
      case 2310: return pace2kAvg;
      case 2311: return pace2kMax;
      default: return super.getValue(dataTag);
    }
  }

  @Override
  public void writeFields(int format, PrintStream ps, DecimalFormat dec3f) {
    super.writeFields(format, ps, dec3f);
    ps.append(",\"pace500_avg\":");
    ps.append(String.valueOf(pace500Avg));
    ps.append(",\"pace500_max\":");
    ps.append(String.valueOf(pace500Max));
    ps.append(",\"pace2k_avg\":");
    ps.append(String.valueOf(pace2kAvg));
    ps.append(",\"pace2k_max\":");
    ps.append(String.valueOf(pace2kMax));
  }

  @Override
  public void readFields(int format, JSONObject data) throws JSONException {
    // getDouble throws JSONException if any of the four keys is missing or not numeric.
    super.readFields(format, data);
    pace500Avg = (float) data.getDouble("pace500_avg");
    pace500Max = (float) data.getDouble("pace500_max");
    pace2kAvg = (float) data.getDouble("pace2k_avg");
    pace2kMax = (float) data.getDouble("pace2k_max");
  }

  @Override
  public boolean writeTo(SizedPacketBuffer buf) {
    super.writeTo(buf);
    BinaryCodec.Writer.writeFloat(buf, pace500Avg);
    BinaryCodec.Writer.writeFloat(buf, pace500Max);
    BinaryCodec.Writer.writeFloat(buf, pace2kAvg);
    BinaryCodec.Writer.writeFloat(buf, pace2kMax);
    return true;
  }

  @Override
  public int byteSize(int format) {
    // Four floats add 4 × 4 = 16 bytes to whatever the superclass reports for the given format.
    return super.byteSize(format)
      +Float.BYTES * 4;
  }

  @Override
  public boolean readFrom(SizedPacketBuffer buf) {
    // Must mirror writeTo: superclass data, then pace500Avg, pace500Max, pace2kAvg and pace2kMax.
    super.readFrom(buf);
    pace500Avg = BinaryCodec.Reader.readFloat(buf);
    pace500Max = BinaryCodec.Reader.readFloat(buf);
    pace2kAvg = BinaryCodec.Reader.readFloat(buf);
    pace2kMax = BinaryCodec.Reader.readFloat(buf);
    return true;
  }
}
