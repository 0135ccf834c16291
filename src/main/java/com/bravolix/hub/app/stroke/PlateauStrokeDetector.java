/*
 * Detects a force plateau in a TimedSampleTrack: 36 consecutive newest samples whose level stays
 * within 48 of the value given to setRange and whose force spreads by at most 10. While on a
 * plateau it tests the newest samples against a band of 5 around the plateau's average force, and
 * when the plateau ends, or once it has lasted 150 samples, it stores the rounded average of types
 * over it. detect runs this check before the base stroke detection on each call.
 */
package com.bravolix.hub.app.stroke;

public class PlateauStrokeDetector extends StrokeDetector2 {
    public boolean inPlateau;
    public int plateauStart;
    /**
     * MIN_VALUE marks an unset range, and no short level can be at or below that spanHigh, so no
     * plateau is found before setRange is called.
     */
    public int spanLow = Integer.MIN_VALUE, spanHigh = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means no average yet, as isPlateauUnset reports.
     */
    public int plateauAverage;
    /**
     * The force band the newest samples must keep while on a plateau; detectPlateau's locals of
     * the same names hold only its running min and max.
     */
    public int forceHigh, forceLow;

    public PlateauStrokeDetector(RingBuffer track) {
        super(track);
    }

    @Override
    public void reset() {
        super.reset();
        inPlateau = false;
        clearPlateau();
    }

    @Override
    public boolean detect(boolean insubscribing) {
        detectPlateau();
        return super.detect(insubscribing);
    }

    // accepted range of +/- 48 around the given value
    public void setRange(int value) {
        spanLow = value - 48;
        spanHigh = value + 48;
    }

    public void clearPlateau() { plateauAverage = Integer.MIN_VALUE; }

    public boolean isPlateauUnset() {
        return plateauAverage == Integer.MIN_VALUE;
    }

    public boolean isRangeUnset() { return spanLow == Integer.MIN_VALUE; }

    public void detectPlateau() {
        int
                forceLow,
                forceHigh,
                y,
                i, // count
                count = buffer2.count(),
                start;

        if (this.inPlateau) {
            i = 0;
            // Looks at the newest four samples, from count - 4 on, counting how many in a row stay
            // in range and band.
            y = count - 3 - 1;
            start = y;

            // Check if the plateau still remains
            while (y < count) {
                short level = buffer2.currentLevel(y);
                // Stop if the level leaves the range
                if (spanLow > level || level > spanHigh) {
                    break;
                }
                short force = buffer2.currentFlag(y);
                // Stop if the force leaves its threshold
                if (this.forceLow > force || force > this.forceHigh) {
                    break;
                }
                i++;
                y++;
            }

            // Check if plateau ended
            if (i < 3) {
                y = buffer2.indexAt(start + i);
            }
            else if (buffer2.distance(plateauStart, buffer2.tail) >= 150) {
                y = buffer2.tail;
            }
            else {
                y = -1;
            }

            // Average over the plateau
            if (y != -1) {
                this.inPlateau = false;
                long sum = 0;
                for (int m = plateauStart; m != y; m = buffer2.next(m)) {
                    sum += buffer2.types[m];
                }

                // Example: a sum of 1000 over 40 samples gives an average of 25.
                plateauAverage = Math.round((float)sum / buffer2.distance(plateauStart, y));
            }
        }
        else if (count >= 36) {
            i = 0;
            y = count - 1;
            start = y;
            forceLow = Integer.MAX_VALUE;
            forceHigh = Integer.MIN_VALUE;

            int sumForce = 0;

            // Check for plateau
            while (y >= 0 && i < 36) {
                // Continue if stroke moves within threshold
                short level = buffer2.currentLevel(y);
                if (spanLow <= level && level <= spanHigh) {
                    short force = buffer2.currentFlag(y);

                    // Continue if stroke moves within force threshold
                    if (forceLow > force) { forceLow = force; }
                    if (forceHigh < force) { forceHigh = force; }

                    // Running min and max give the spread, so forces 60 and 71 stop the run.
                    if (Math.abs(forceHigh - forceLow) > 10) {
                        break;
                    }
                    sumForce += force;
                    i++;
                }
                else { break; }
                y--;
            }

            if (i >= 36) {
                inPlateau = true;
                // start - i + 1 is the oldest of the 36 samples; forces averaging 60 give a band
                // of 55 to 65.
                plateauStart = buffer2.indexAt(start - i + 1);
                int avgForce = Math.round((float)sumForce / i);
                this.forceLow = avgForce - 5;
                this.forceHigh = avgForce + 5;
            }
        }
    }
}
