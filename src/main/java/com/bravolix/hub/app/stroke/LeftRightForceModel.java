/*
 * Holds separate left and right calibrations: a quadratic force curve over an energy reading and a
 * linear distance scale, with every result clamped at zero. Before the force curve is evaluated,
 * the reading is shifted by the side's zero offset and then scaled by a class code. All ten
 * parameters are written as one JSON object.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;

public class LeftRightForceModel extends ForceModel
{
  public float forceAL = 0.0f, forceBL = 1.0f, forceCL = 0.0f;
  public short zeroL = 0;
  public float distCoefL = 0.001f;

  public float forceAR = 0.0f, forceBR = 1.0f, forceCR = 0.0f;
  public short zeroR = 0;
  public float distCoefR = 0.001f;

  @Override
  public void writeJson(PrintStream stream) {
    stream.append("{");
    stream.append("\"forceAL\":").append(String.valueOf(forceAL)).append(",");
    stream.append("\"forceBL\":").append(String.valueOf(forceBL)).append(",");
    stream.append("\"forceCL\":").append(String.valueOf(forceCL)).append(",");
    stream.append("\"force0L\":").append(String.valueOf(zeroL)).append(",");
    stream.append("\"distCoefL\":").append(String.valueOf(distCoefL)).append(",");

    stream.append("\"forceAR\":").append(String.valueOf(forceAR)).append(",");
    stream.append("\"forceBR\":").append(String.valueOf(forceBR)).append(",");
    stream.append("\"forceCR\":").append(String.valueOf(forceCR)).append(",");
    stream.append("\"force0R\":").append(String.valueOf(zeroR)).append(",");
    stream.append("\"distCoefR\":").append(String.valueOf(distCoefR));
    stream.append("}");
  }

  public float forceLeft(int energy, int classType) {
    int x = energy - zeroL;

    // Example: energy 30 with zeroL 10 gives x = 20. Class 4 makes that 40, class 9 makes it 10,
    // and other classes leave it at 20. Integer division truncates toward zero, so x = -3 becomes
    // -1.
    if (classType == 4) {
      x *= 2;
    } else if (classType == 9) {
      x /= 2;
    }

    // The float coefficient comes first, so x*x is computed in float and cannot overflow int.
    float f = forceAL * x * x + forceBL * x + forceCL;

    return f >= 0 ? f : 0;
  }

  public float distanceLeft(int nEnergy) {
    // With the default coefficient 0.001, energy 2500 gives 2.5, and any negative energy gives 0.
    float f = distCoefL * nEnergy;
    return f >= 0 ? f : 0;
  }

  public float forceRight(int energy, int classType) {
    // Same steps as forceLeft, but using the right-side fields.
    int x = energy - zeroR;

    if (classType == 4) {
      x *= 2;
    } else if (classType == 9) {
      x /= 2;
    }

    float f = forceAR * x * x + forceBR * x + forceCR;
    return f >= 0 ? f : 0;
  }

  public float distanceRight(int nEnergy) {
    float f = distCoefR * nEnergy;
    return f >= 0 ? f : 0;
  }
}
