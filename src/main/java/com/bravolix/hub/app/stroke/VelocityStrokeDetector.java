/*
 * Finds strokes from boundary flags that arrive with each sample rather than from the sample
 * values. addSample records the tail slot whenever a front or back flag is set and then pushes
 * four values. detect takes the front flag as the start, and a later front flag at least 50 slots
 * on as the end. fillData copies four columns and counts up to the back flag. advance clears both
 * flags.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import com.bravolix.hub.util.CircularFloatBuffer;

public class VelocityStrokeDetector extends StrokeDetector
{
  public VelocityStrokeDetector(RingBuffer buf) {
    super(buf);

    // The buffer must be a SampleRingBuffer, or this cast throws.
    traceBuffer = (SampleRingBuffer) buf;

    velocityAverage = new CircularFloatBuffer(30);
    velocityAverage2 = new CircularFloatBuffer(30);

    // reset runs again now that the averages exist; during super(buf) they were still null and
    // were skipped.
    reset();
  }

  @Override
  public Pair<Boolean, Integer> fillData(Object out, boolean bFinish)
  {
    int nStrokeLen, nBytesReleased = 0;
    if (hasStroke() && (nStrokeLen = currentLength()) > 0) {
      ForceTrack trace = (ForceTrack) out;
      trace.unusedShorts = new short[nStrokeLen];
      trace.unusedShortsB = new short[nStrokeLen];
      trace.forceFront = new float[nStrokeLen];
      trace.forceBack = new float[nStrokeLen];

      traceBuffer.copyRange(traceBuffer.firstCodes, trace.unusedShorts, strokeStart, strokeEnd);
      traceBuffer.copyRange(traceBuffer.secondCodes, trace.unusedShortsB, strokeStart, strokeEnd);
      traceBuffer.copyRange(traceBuffer.firstLevels, trace.forceFront, strokeStart, strokeEnd);
      traceBuffer.copyRange(traceBuffer.secondLevels, trace.forceBack, strokeStart, strokeEnd);

      // Count runs to the back boundary, or falls back to the stroke length when none was
      // flagged.
      trace.count = boundaryB != -1 ? traceBuffer.distance(strokeStart, boundaryB) : nStrokeLen;

      nBytesReleased = traceBuffer.distance(strokeEnd, traceBuffer.tail);
    }

    return new Pair<Boolean, Integer>(true, nBytesReleased);
  }

  @Override
  public void reset() {
    super.reset();
    if (velocityAverage != null) {
      velocityAverage.reset();
      velocityAverage2.reset();
    }
  }

  @Override
  public boolean detect(boolean bQuiesce) {
    if (strokeStart == -1) {
      if ((strokeStart = scanBoundary()) == -1) return false;
    } else if (strokeEnd == -1) {
      int mnStrokeEnd = scanBoundary();
      // Until a new front flag replaces boundaryA, it still equals the start at distance 0. A
      // front flag fewer than 50 slots on keeps returning false until a later flag overwrites it.
      if (mnStrokeEnd == -1 || traceBuffer.distance(strokeStart, mnStrokeEnd) < 50) return false;
      strokeEnd = mnStrokeEnd;
    } else {
      return false;
    }

    return true;
  }

  public void addSample(short nForceL, short nForceR, float nFrcL, float nFrcR, boolean bBoundaryFront, boolean bBoundaryBack) {
    // Both flags record the slot the new sample is about to be pushed into.
    if(bBoundaryFront) boundaryA = traceBuffer.tail;
    if(bBoundaryBack) boundaryB = traceBuffer.tail;
    traceBuffer.push(nForceL, nForceR, nFrcL, nFrcR);
  }

  @Override
  public void advance() {
    super.advance();
    // After the base advance, the start is the old end. With boundaryA cleared, detect returns
    // false until the next front flag arrives.
    boundaryA = -1;
    boundaryB = -1;
  }

  public int scanBoundary() {
    return boundaryA != -1 ? boundaryA : -1;
  }

  public SampleRingBuffer traceBuffer;
  public int boundaryA, boundaryB;

  CircularFloatBuffer velocityAverage;
  CircularFloatBuffer velocityAverage2;
}
