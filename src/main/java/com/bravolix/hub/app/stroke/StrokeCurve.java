/*
 * Stores one curve as five parallel arrays and moves it between three forms: tab-separated text
 * rows of force and distance, a JSON object of Base64 float blocks, and a binary record of
 * length-prefixed arrays. processSegment pages text output, so a caller can emit a long curve in
 * chunks.
 */
package com.bravolix.hub.app.stroke;

import android.util.Base64;
import android.util.Pair;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.app.ReportWriter;
import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.PacketBuffer;
import com.bravolix.hub.util.SizedPacketBuffer;

/**
 * One recorded curve: per-sample force, velocity, distance and short index and flag arrays. Only
 * force decides validity. A curve read from JSON has empty velocity, index and flag arrays.
 */
public class StrokeCurve
    extends SampleProcessor
{
  @Override
  public Pair<Boolean, Integer> processSegment(PrintStream stream, boolean bFinish, ForceModel model, int nStart, int nSize, long nSamplesBegin) {
    // An invalid curve reports finished with 0 rows.
    Pair<Boolean, Integer> ret = new Pair<>(true, 0);
    if (!isValid()) return ret;

    int nBlockSize = force.length - nStart;
    // Example: with 250 forces, start 200 and size 100 give 50 rows and (true, 50). Start 0 and
    // size 100 give (false, 100), meaning more remains.
    if (nBlockSize > nSize) {
      nBlockSize = nSize;
      ret = new Pair<>(false, nSize);
    } else {
      ret = new Pair<>(true, nBlockSize);
    }

    int nSamplesEnd = nStart + nBlockSize;

    for (int k = nStart; k < nSamplesEnd; k++, nSamplesBegin++) {
      stream.append("\r\n");
      // Each row is a formatted running sample counter, the rounded force and the distance to 2
      // decimals, so distance must be at least as long as the force range being read.
      stream.append(String.format("%s\t%d\t%.2f", ReportWriter.formatDuration(nSamplesBegin), Math.round(force[k]), distance[k]));
    }

    return ret;
  }

  public void writeJson(int nOptions, PrintStream stream, DecimalFormat decSample)
  {
    stream.append("{");

    PacketBuffer buf = new PacketBuffer(force != null ? force.length * 4 : 0);

    stream.append("\"frc\":\"");
    if (force != null && force.length > 0) {
      for (int j = 0; j < force.length; j++) BinaryCodec.Writer.writeFloat(buf, force[j]);
      // Exactly 4 bytes per element are taken from the start of the buffer. NO_WRAP keeps the
      // Base64 text free of line breaks inside the JSON string. An empty or null array yields an
      // empty string.
      stream.append(Base64.encodeToString(buf.data, 0, 4*force.length, Base64.NO_WRAP));
    }

    // The buffer is rewound so the distance floats overwrite the force bytes from offset 0.
    buf.position = 0;
    stream.append("\",\"dist\":\"");
    if (distance != null && distance.length > 0) {
      for (int j = 0; j < distance.length; j++) BinaryCodec.Writer.writeFloat(buf, distance[j]);
      stream.append(Base64.encodeToString(buf.data, 0, 4*distance.length, Base64.NO_WRAP));
    }

    stream.append("\"}");
  }

  public void readJson(int nOptions, JSONObject jo) throws JSONException
  {
    // Flag 0 is Base64.DEFAULT.
    PacketBuffer buf = new PacketBuffer(Base64.decode(jo.getString("frc"), 0));

    // Trailing bytes that do not make a whole float are dropped. Velocity, indices and flags are
    // not in the JSON, so they are left empty and the binary record can still be written.
    indices = new short[0];
    flags = new short[0];
    velocity = new float[0];
    force = new float[buf.data.length / 4];
    for (int j = 0; j < force.length; j++) force[j] = BinaryCodec.Reader.readFloat(buf);

    buf = new PacketBuffer(Base64.decode(jo.getString("dist"), 0));

    distance = new float[buf.data.length / 4];
    for (int j = 0; j < distance.length; j++) distance[j] = BinaryCodec.Reader.readFloat(buf);
  }

  @Override
  public boolean isValid() {
    return force != null;
  }

  public int sizeBytes(int nOptions) {
    // Five 4-byte counts, plus 2 bytes per short and 4 per float. Example: 100 forces and 100
    // distances with the other arrays empty give 20 + 400 + 400 = 820. All five arrays must be
    // non-null.
    return 4 + 4 + 4 + 4 + 4 + indices.length * 2 + flags.length * 2 + force.length * 4 +
           velocity.length * 4 + distance.length * 4;
  }

  public boolean writeTo(SizedPacketBuffer buf)
  {
    // Writes indices, flags, force, velocity, distance, each as a count then its elements.
    // readFrom depends on this exact order.
    BinaryCodec.Writer.writeUnsignedInt(buf, indices.length);
    for (int j = 0; j < indices.length; j++) BinaryCodec.Writer.writeShort(buf, indices[j]);

    BinaryCodec.Writer.writeUnsignedInt(buf, flags.length);
    for (int j = 0; j < flags.length; j++) BinaryCodec.Writer.writeShort(buf, flags[j]);

    BinaryCodec.Writer.writeUnsignedInt(buf, force.length);
    for (int j = 0; j < force.length; j++) BinaryCodec.Writer.writeFloat(buf, force[j]);

    BinaryCodec.Writer.writeUnsignedInt(buf, velocity.length);
    for (int j = 0; j < velocity.length; j++) BinaryCodec.Writer.writeFloat(buf, velocity[j]);

    BinaryCodec.Writer.writeUnsignedInt(buf, distance.length);
    for (int j = 0; j < distance.length; j++) BinaryCodec.Writer.writeFloat(buf, distance[j]);

    return true;
  }

  public boolean readFrom(SizedPacketBuffer buf)
  {
    // Shorts are read unsigned and cast back, so the bit pattern survives: 65535 becomes -1. A
    // count above Integer.MAX_VALUE turns negative on the cast and makes the array allocation
    // throw.
    indices = new short[(int) BinaryCodec.Reader.readUnsignedInt(buf)];
    for (int j = 0; j < indices.length; j++) indices[j] = (short) BinaryCodec.Reader.readUnsignedShort(buf);

    flags = new short[(int) BinaryCodec.Reader.readUnsignedInt(buf)];
    for (int j = 0; j < flags.length; j++) flags[j] = (short) BinaryCodec.Reader.readUnsignedShort(buf);

    force = new float[(int) BinaryCodec.Reader.readUnsignedInt(buf)];
    for (int j = 0; j < force.length; j++) force[j] = BinaryCodec.Reader.readFloat(buf);

    velocity = new float[(int) BinaryCodec.Reader.readUnsignedInt(buf)];
    for (int j = 0; j < velocity.length; j++) velocity[j] = BinaryCodec.Reader.readFloat(buf);

    distance = new float[(int) BinaryCodec.Reader.readUnsignedInt(buf)];
    for (int j = 0; j < distance.length; j++) distance[j] = BinaryCodec.Reader.readFloat(buf);

    return true;
  }

  public short[] indices = null;

  public short[] flags = null;

  public float[] force = null;

  public float[] velocity = null;

  public float distance[] = null;

  public int index = 0;
}
