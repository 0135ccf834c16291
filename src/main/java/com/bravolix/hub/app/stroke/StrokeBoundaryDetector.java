/*
 * Splits a sample track into strokes by watching each slot's stored weight. A start is accepted
 * when a smoothed value has reached 20 and the weights rose strictly over at least 6 steps. Once
 * in a stroke, 6 non-rising steps set mark. detect uses the next accepted start as the current
 * stroke's end, or falls back to the tail or a capacity limit. advance carries an accepted end
 * over as the next start.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import com.bravolix.hub.util.MiscUtils;

public class StrokeBoundaryDetector extends FloatStrokeDetector
{
  public StrokeBoundaryDetector(RingBuffer buffer) {
    super(buffer);
  }

  @Override
  public Pair<Boolean, Integer> fillData(Object out, boolean bFinish)
  {
    int nStrokeLen, nBytesReleased = 0;
    if (hasStroke() && (nStrokeLen = currentLength()) > 0) {
      SpectrumData dt = (SpectrumData) out;
      dt.frequencyResponse = new float[nStrokeLen];
      dt.distortion = new float[nStrokeLen];

      samples.copyRange(samples.values, dt.frequencyResponse, strokeStart, strokeEnd);
      samples.copyRange(samples.weights, dt.distortion, strokeStart, strokeEnd);
      // active is the span from start to mark, or the whole stroke when no mark is set.
      dt.active = lengthToMark();

      nBytesReleased = samples.distance(strokeEnd, samples.tail);
    }

    return new Pair<>(true, nBytesReleased);
  }

  @Override
  public boolean detect(boolean bQuiesce) {
    // The first start found is stored but reported as false; a stroke is reported only once its
    // end is known.
    if (strokeStart == -1) {
      strokeStart = findStrokeStart();
      return false;
    } else if (strokeEnd == -1) {
      int mnStrokeEnd = findStrokeStart();
      if (mnStrokeEnd == -1) {
        if (bQuiesce) {
          // When quiescing, the stroke closes at the tail only if a mark exists and at least 25
          // samples have passed.
          if (mark == -1 || samples.distance(strokeStart, samples.tail) < 25) return false;
          MiscUtils.accepts("findBoundaries mnStrokeEnd finish");
          strokeEnd = samples.tail;
        } else if (samples.distanceToTail(strokeStart) < samples.capacity - 6) {
          return false;
        } else {
          int fm = samples.offset(strokeStart, samples.capacity - 6);

          // If an overrun occurs without a mark, the partial stroke is discarded and the search
          // restarts.
          if (mark == -1) {
            MiscUtils.accepts("findBoundaries mnStrokeEnd overrun clear");
            strokeStart = -1;
            return false;
          }

          MiscUtils.accepts("findBoundaries mnStrokeEnd overrun stroke");
          strokeEnd = fm;
        }
        // wasEnded=false tells advance to search afresh, because this end is not a real stroke
        // start.
        wasEnded = false;
      } else {
        // A next start fewer than 25 samples away replaces the current start, and its mark is
        // cleared.
        if (samples.distance(strokeStart, mnStrokeEnd) < 25) {
          MiscUtils.accepts("findBoundaries mnStrokeEnd too short");
          strokeStart = mnStrokeEnd;
          mark = -1;
          return false;
        }

        MiscUtils.accepts("findBoundaries mnStrokeEnd");
        strokeEnd = mnStrokeEnd;
        // The next start doubles as this end, so advance reuses it as the following stroke's
        // start.
        wasEnded = true;
      }
    } else {
      return false;
    }

    return true;
  }

  @Override
  public void addSample(short nLoad1, short nLoad2, float nGain1, float nGain2) {
    // The tail is read before the base call so the weight goes into the slot that was the tail
    // when the call began.
    int tail = samples.tail;
    super.addSample(nLoad1, nLoad2, nGain1, nGain2);
    samples.weights[tail] = nGain2;
  }

  @Override
  public void advance() {
    // This keeps the boundary when the stroke ended at a detected start; otherwise the next detect
    // searches afresh.
    strokeStart = wasEnded ? strokeEnd : -1;
    strokeEnd = -1;
    mark = -1;
  }

  @Override
  public int findStrokeStart() {
    // The smoothing windows are fed only outside a stroke. The cursor still jumps to the tail, so
    // samples that arrive during a stroke are never fed to them.
    if (!inStroke) {

      int samplesCount = sampleCount();

      for (int j = 0, n = samplesCount; j < n; j++) {
        shortWindow.push(samples.valueAt(cursor, j));
        samplesCount = shortWindow.available();
        float fAverage = 0;
        for (int k = 0; k < samplesCount; k++) {
          fAverage += shortWindow.valueAt(k);
        }
        // Each new sample adds the mean of the short window to the long window; an empty window
        // adds 0.
        longWindow.push((samplesCount > 0) ? (fAverage / samplesCount) : 0);
      }
    }

    cursor = samples.tail;

    int nLen = samples.count();
    if (nLen < 6) return -1;

    if (inStroke) {
      float left = samples.currentWeight(nLen - 1);

      int right, j = nLen - 2;
      // Walks back up to 6 steps while each earlier weight is at least the later one. Six such
      // steps, meaning a flat or falling run, end the stroke.
      for (right = 0; j >= 0 && right < 6; right++, j--) {
        float p = samples.currentWeight(j);
        if (left > p) break;
        left = p;
      }

      if (right >= 6) {
        inStroke = false;
        shortWindow.reset();
        // The mark is the oldest slot of that non-rising run.
        mark = samples.indexAt(nLen > right ? nLen - 1 - right : 0);
      }

      return -1;
    }

    int nWindowLen = longWindow.available();
    // A start needs the newest smoothed value to be at least 20.
    if (nWindowLen <= 0 || longWindow.valueAt(nWindowLen - 1) < 20) return -1;

    float left = samples.currentWeight(nLen - 1);

    int right, j = nLen - 2;
    // Counts how many consecutive steps back the weights strictly rise. Example: weights
    // 1,2,3,4,5,6,7 ending at the newest give 6, so the start is the slot holding 1.
    for (right = 0; j >= 0; right++, j--) {
      float p = samples.currentWeight(j);
      if (left <= p) break;
      left = p;
    }

    if (right < 6) return -1;

    inStroke = true;
    return samples.indexAt(nLen > right ? nLen - 1 - right : 0);
  }

  public int strokeOffset() {
    // Measures from the start to one slot past the mark, or to the mark itself when it is the
    // tail, or to the tail when there is no mark. The result is 0 with no start.
    return strokeStart == -1 ? 0 : samples.distance(strokeStart,
            mark != -1 ? (mark != samples.tail ? samples.next(mark) : mark) : samples .tail);
  }

  public boolean wasEnded = false;
}
