/*
 * Holds an oar sensor's settings: a linear force slope and intercept, three angVelZero values,
 * side, type, inboard and adcGain. These are serialized as JSON and as a short byte record.
 * forceAtStroke and forceAtAngle use correctedIntercept, which setAutoZero can replace so that
 * force becomes zero at a chosen reading. clampedForce and linearForce instead measure from
 * angVelZero0 with a fixed scale.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;

import com.bravolix.hub.util.MiscUtils;

public class OarForceModel extends ForceModel
{
  public float forceSlope = 1.3817f;
  public float forceIntercept = -12.333f;
  /**
   * Starts equal to forceIntercept. Only setAutoZero changes it, and neither it nor autoZero
   * appears in the JSON.
   */
  public float correctedIntercept = forceIntercept;

  public short angVelZero0 = 509;
  public short angVelZero1 = 509;
  public short angVelZero2 = 509;

  public int oarType = 1;
  public boolean oarLeftNotRight = true;
  public int inboard = 850;
  public byte adcGain = 48;
  public short autoZero = 0;

  /**
   * Writes the model parameters as JSON.
   */
  @Override
  public void writeJson(PrintStream stream) {
    stream.append("{");
    stream.append("\"forceSlope\":").append(String.valueOf(forceSlope)).append(",");
    stream.append("\"forceIntercept\":").append(String.valueOf(forceIntercept)).append(",");
    stream.append("\"angVelZero0\":").append(String.valueOf(angVelZero0)).append(",");
    stream.append("\"angVelZero1\":").append(String.valueOf(angVelZero1)).append(",");
    stream.append("\"angVelZero2\":").append(String.valueOf(angVelZero2)).append(",");
    stream.append("\"oarType\":").append(String.valueOf(oarType)).append(",");
    stream.append("\"oarLNotR\":").append(oarLeftNotRight ? "true" : "false").append(",");
    stream.append("\"inboard\":").append(String.valueOf(inboard)).append(",");
    stream.append("\"adc_gain\":").append(String.valueOf(adcGain));
    stream.append("}");
  }

  public byte[] toBytes(boolean bRowPro) {
    // byte 0: 1 for a right oar, byte 1: oar type - 1, bytes 2-3: inboard (low byte first), byte 4: ADC gain
    byte[] bytes = new byte[bRowPro ? 5 : 4];
    bytes[0] = oarLeftNotRight ? (byte) 0 : (byte) 1;
    bytes[1] = (byte) (oarType - 1);
    bytes[2] = (byte) (inboard & 0xFF);
    bytes[3] = (byte) ((inboard & 0xFF00) >> 8);
    if (bRowPro) bytes[4] = adcGain;
    return bytes;
  }

  public void setAutoZero(int nTurn0) {
    // Integer.MIN_VALUE marks auto zero as off. Example: with slope 1.3817 and nTurn0 10, the
    // intercept becomes -13.817, so forceAtAngle(10) returns 0. autoZero keeps only the low 16
    // bits.
    boolean bAutoZero = nTurn0 != Integer.MIN_VALUE;
    if (bAutoZero) {
      autoZero = (short) nTurn0;
      correctedIntercept = -forceSlope * nTurn0;
    } else {
      autoZero = 0;
      correctedIntercept = forceIntercept;
    }

    MiscUtils.accepts("Force auto zero, ForceZero " + nTurn0 + " ForceInterceptCorrected " + correctedIntercept);
  }

  public float forceAtStroke(int nDtMillis) {
    // Uses the same formula as forceAtAngle; only the parameter name differs.
    return forceSlope * nDtMillis + correctedIntercept;
  }

  public float forceAtAngle(int nAngle) {
    return forceSlope * nAngle + correctedIntercept;
  }

  // linear conversion relative to angVelZero0, clamped at zero
  public float clampedForce(int nAngle) {
    // Example: with angVelZero0 509, angle 686 gives 177 * 0.56497175, about 100.0. Angle 400
    // gives a negative value, which is returned as 0.
    float f = (nAngle - angVelZero0) * 0.56497175f;
    return f >= 0 ? f : 0;
  }

  public float linearForce(int nAngle) {
    return (nAngle - angVelZero0) * 0.56497175f;
  }

  public int mirrorAngle(int nAngle) {
    // For a left oar the angle is reflected about 1024, so 300 becomes 724. A right oar's angle
    // passes through unchanged.
    return oarLeftNotRight ? 1024 - nAngle : nAngle;
  }
}
