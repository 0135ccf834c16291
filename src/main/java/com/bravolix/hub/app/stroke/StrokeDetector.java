/*
 * Base detector that tracks the start, end, mark and cursor of a stroke as ring-buffer slots, with
 * -1 meaning unset. A subclass's detect sets the boundaries. Once hasStroke is true, fillData
 * copies the stroke out and advance moves on to the next one.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

public class StrokeDetector
{
  public StrokeDetector(RingBuffer buf) {
    buffer = buf;
    // reset is overridable and runs before subclass fields are assigned, so subclass overrides
    // must tolerate null fields.
    reset();
  }

  public boolean detect(boolean bQuiesce) {
    return false;
  }

  public boolean hasStroke() {
    return strokeStart != -1 && strokeEnd != -1;
  }

  public int sampleCount() {
    return buffer.distanceToTail(cursor);
  }

  public void advance() {
    // The next stroke starts where the last one ended, or at the tail when no end was set.
    strokeStart = strokeEnd != -1 ? strokeEnd : buffer.tail;
    strokeEnd = -1;
    mark = -1;
  }

  public void reset() {
    buffer.reset();
    cursor = 0;
    strokeStart = -1;
    strokeEnd = -1;
    inStroke = false;
    mark = -1;
  }

  public int currentLength() {
    int nStrokeLen = 0;
    if (strokeStart != -1) {
      int end = (strokeEnd != -1) ? strokeEnd : buffer.tail;
      // With no end set, the length runs to the tail. For example, start 10 and end 40 give 30.
      nStrokeLen = strokeStart <= end ? end - strokeStart : buffer.capacity - (strokeStart - end - 1);
    }
    return nStrokeLen;
  }

  public int lengthToMark() {
    if (mark == -1) return currentLength();
    // With a mark set, the length runs from the start to the mark, and is 0 when no start is set.
    return strokeStart != -1 ? buffer.distance(strokeStart, mark) : 0;
  }

  public int strokeDistance(int nStart, int nEnd) {
    // Returns 0 when either slot is unset.
    if (nStart == -1 || nEnd == -1) return 0;
    return nStart <= nEnd ? nEnd - nStart : buffer.capacity - (nStart - nEnd - 1);
  }

  public Pair<Boolean, Integer> fillData(Object out, boolean bFinish)
  {
    return null;
  }

  public RingBuffer buffer;
  public int strokeStart;
  public int strokeEnd;
  public int mark;
  public int cursor;
  public boolean inStroke;
}
