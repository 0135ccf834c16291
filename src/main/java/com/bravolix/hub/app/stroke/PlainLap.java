/*
 * Uses the base lap unchanged, with no fields or hooks of its own.
 */
package com.bravolix.hub.app.stroke;

public class PlainLap extends Lap {
}
