/*
 * Cuts fixed 300-sample frames from a shared ring buffer and copies ten parallel columns of each
 * frame into a FrameData. The first detect call anchors the frame start at the buffer head. Each
 * later call sets the end once 300 samples are waiting, and a quiescing call ends the frame at the
 * tail. Each incoming frame is also passed to two boundary detectors, one fed the left values and
 * one the right values. fillData reports how many samples lie past the frame end.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

public class ForceStrokeDetector extends ContourTracker
{
  public ForceStrokeDetector(RingBuffer buffer) {
    super(buffer);

    // Each side gets its own detector over a separate 7-slot track, so left and right boundary
    // state never mix.
    leftWindow2 = new StrokeBoundaryDetector(new ValueTrack(7));
    rightWindow2 = new StrokeBoundaryDetector(new ValueTrack(7));
  }

  @Override
  public Pair<Boolean, Integer> fillData(Object out, boolean bFinish)
  {
    int nStrokeLen, nBytesReleased = 0;
    // Because of short-circuiting, currentLength is evaluated only when both boundaries are set.
    if (hasStroke() && (nStrokeLen = currentLength()) > 0) {
      FrameData fd = (FrameData) out;
      fd.leftKeys = new short[nStrokeLen];
      fd.rightKeys = new short[nStrokeLen];
      fd.leftGains = new short[nStrokeLen];
      fd.rightGains = new short[nStrokeLen];
      fd.frcLeft = new float[nStrokeLen];
      fd.frcRight = new float[nStrokeLen];
      fd.leftEnergy = new float[nStrokeLen];
      fd.rightEnergy = new float[nStrokeLen];
      fd.distLeft = new float[nStrokeLen];
      fd.distRight = new float[nStrokeLen];

      // All ten columns are copied over the same start..end span into arrays sized by
      // currentLength, so they line up index for index.
      source.copyRange(source.ids, fd.leftKeys, strokeStart, strokeEnd);
      source.copyRange(source.flags, fd.rightKeys, strokeStart, strokeEnd);
      source.copyRange(source.kinds, fd.leftGains, strokeStart, strokeEnd);
      source.copyRange(source.levels, fd.rightGains, strokeStart, strokeEnd);
      source.copyRange(source.minValues, fd.frcLeft, strokeStart, strokeEnd);
      source.copyRange(source.maxValues, fd.frcRight, strokeStart, strokeEnd);
      source.copyRange(source.minScales, fd.leftEnergy, strokeStart, strokeEnd);
      source.copyRange(source.maxScales, fd.rightEnergy, strokeStart, strokeEnd);
      source.copyRange(source.minWeights, fd.distLeft, strokeStart, strokeEnd);
      source.copyRange(source.maxWeights, fd.distRight, strokeStart, strokeEnd);

      // Both sides start at 0 and share one count, because the frame is a single span of the
      // buffer.
      fd.startLeft = 0;
      fd.startRight = 0;
      fd.countLeft = currentLength();
      fd.countRight = fd.countLeft;

      // This is the distance from the frame end to the tail. It stays 0 when there is no complete
      // frame.
      nBytesReleased = source.distance(strokeEnd, source.tail);
    }

    return new Pair<Boolean, Integer>(true, nBytesReleased);
  }

  @Override
  public void reset() {
    super.reset();
    // The null check lets reset run before the constructor has assigned both detectors, for
    // example when a superclass constructor calls reset.
    if (leftWindow2 != null) {
      leftWindow2.reset();
      rightWindow2.reset();
    }
  }

  @Override
  public boolean detect(boolean bQuiesce) {
    if (strokeStart == -1) strokeStart = source.head;

    // When quiescing, the end is moved to the tail whenever at least one sample follows the start,
    // even if an end was already set.
    if (bQuiesce) {
      if (source.distanceToTail(strokeStart) <= 0) return false;
      strokeEnd = source.tail;
    } else if (strokeEnd == -1) {
      // Example: with 299 samples after the start the call returns false; at 300 the end becomes
      // start plus 300 slots.
      if (source.distanceToTail(strokeStart) < 300) return false;
      strokeEnd = source.offset(strokeStart, 300);
    } else {
      // Once an end is set, non-quiescing calls return false until the caller advances the
      // detector.
      return false;
    }

    return true;
  }

  @Override
  public void addFrame(short nLeftKeyA, short nRightKeyA, short nLeftKeyB, short nRightKeyB,
                       float nLeftGainA, float nRightGainA, float nLeftGainB, float nRightGainB)
  {
    super.addFrame(nLeftKeyA, nRightKeyA, nLeftKeyB, nRightKeyB, nLeftGainA, nRightGainA, nLeftGainB, nRightGainB);
    leftWindow2.addSample(nLeftKeyA, nLeftKeyB, nLeftGainA, nLeftGainB);
    rightWindow2.addSample(nRightKeyA, nRightKeyB, nRightGainA, nRightGainB);
  }

  public StrokeBoundaryDetector leftWindow2, rightWindow2;
}
