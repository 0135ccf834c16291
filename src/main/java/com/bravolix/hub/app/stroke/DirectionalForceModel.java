/*
 * Turns an integer energy reading into a non-negative force using two separate quadratic curves,
 * one for front and one for back, and writes their coefficients as a JSON object. Each curve first
 * shifts the reading by its own zero offset, then evaluates a*x*x + b*x + c and clamps negative
 * results to zero.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;

public class DirectionalForceModel extends ForceModel {

  public float forceAFront = 0.0f, forceBFront = 1.0f, forceCFront = 0.0f;
  public short zeroFront = 0;
  public float forceABack = 0.0f, forceBBack = 1.0f, forceCBack = 0.0f;
  public short zeroBack = 0;
  public float dragCoef = 0.17f;

  @Override
  public void writeJson(PrintStream stream) {
    stream.append("{");
    stream.append("\"forceAF\":").append(String.valueOf(forceAFront)).append(",");
    stream.append("\"forceBF\":").append(String.valueOf(forceBFront)).append(",");
    stream.append("\"forceCF\":").append(String.valueOf(forceCFront)).append(",");
    stream.append("\"force0F\":").append(String.valueOf(zeroFront)).append(",");
    stream.append("\"forceAB\":").append(String.valueOf(forceABack)).append(",");
    stream.append("\"forceBB\":").append(String.valueOf(forceBBack)).append(",");
    stream.append("\"forceCB\":").append(String.valueOf(forceCBack)).append(",");
    // The last entry has no trailing comma, so the object stays valid JSON.
    stream.append("\"force0B\":").append(String.valueOf(zeroBack));
    stream.append("}");
  }

  public float forceFront(int nEnergy) {
    int x = nEnergy - zeroFront;
    // Evaluation runs left to right starting from a float, so x*x is never formed in int and
    // cannot overflow. With the defaults (a=0, b=1, c=0, zero=0) the curve is the identity: energy
    // 40 gives 40.0, and energy -5 gives -5, which is returned as 0.
    float f = forceAFront * x * x + forceBFront * x + forceCFront;
    return f >= 0 ? f : 0;
  }

  public float forceBack(int nEnergy) {
    int x = nEnergy - zeroBack;
    float f = forceABack * x * x + forceBBack * x + forceCBack;
    return f >= 0 ? f : 0;
  }
}
