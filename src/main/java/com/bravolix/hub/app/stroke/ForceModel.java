/*
 * Base force model with an empty writeJson; create maps type 1 or 2 to left-right, 3 to
 * directional, anything else to oar.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;

public class ForceModel {

  public void writeJson(PrintStream stream) {
  }

  public static ForceModel create(int nType) {
    switch (nType) {
      case 1:
      case 2:
        return new LeftRightForceModel();
      case 3:
        return new DirectionalForceModel();
      default:
        return new OarForceModel();
    }
  }
}
