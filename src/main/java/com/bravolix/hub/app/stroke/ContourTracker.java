/*
 * Finds stroke boundaries in a RangeTrack by smoothing two channels, its min values and its max
 * values, with a moving average and watching for runs of averages on either side of a threshold of
 * 20. detect feeds both channels the same pending samples. The min channel sets strokeStart, then
 * strokeEnd and mark; the max channel sets leftIndex, rightIndex and rightResult. Once a stroke
 * has both ends, fillData copies that range of every source column into a FrameData, together with
 * offsets derived from these indexes. reset clears all detector state, while advance clears only
 * the max-channel results on top of what the base class does.
 */
package com.bravolix.hub.app.stroke;

import android.util.Pair;

import com.bravolix.hub.util.CircularFloatBuffer;

public class ContourTracker extends StrokeDetector {

    /**
     * Minimum distance from strokeStart to the next detected rise before that rise is accepted as
     * strokeEnd; rightIndex must clear the same floor measured from leftIndex.
     */
    protected int minScore = 50;
    /**
     * The buffer passed to the constructor, cast to RangeTrack; the base class receives the same
     * object.
     */
    public RangeTrack source;
    /**
     * Raw-value windows are created with size 6 and are averaged again on every push; the average
     * buffers, created with size 30, hold the history that the run searches scan backwards.
     */
    CircularFloatBuffer leftWindow;
    CircularFloatBuffer rightWindow;
    CircularFloatBuffer leftAverages;
    CircularFloatBuffer rightAverages;

    public float leftMargin;
    public float rightMargin;
    public float leftLimit;
    public float rightLimit;

    public int leftIndex;
    public int rightIndex;
    /**
     * True between a detected rise and the following gap on the max channel, playing the role
     * inStroke plays for the min channel.
     */
    public boolean searchingRight;
    /**
     * Index of the lowest max-channel value found after a gap, or -1 until findBoundaryRight sets
     * one.
     */
    public int rightResult;

    /**
     * Returns 0 while leftIndex is unset; otherwise measures from leftIndex to rightResult,
     * falling back to strokeEnd when rightResult is unset or lies farther than strokeEnd, so the
     * result never exceeds the distance to strokeEnd.
     */
    public int computeLeftDistance() {
        if (leftIndex == -1) {
            return 0;
        } else  {
            int right;
            if (rightResult != -1 && source.distance(leftIndex, rightResult) <= source.distance(leftIndex, strokeEnd)) {
                right = rightResult;    // use boundary right
            } else {
                right = strokeEnd;      // otherwise measure up to the stroke end
            }
            return source.distance(leftIndex, right);
        }
    }

    /**
     * The windows are built after super(source), and reset() then assigns every field again, so a
     * new tracker starts in the same state as a reset one.
     */
    public ContourTracker(RingBuffer source) {
        super(source);
        this.source = (RangeTrack)source;
        leftWindow = new CircularFloatBuffer(6);
        rightWindow = new CircularFloatBuffer(6);
        leftAverages = new CircularFloatBuffer(30);
        rightAverages = new CircularFloatBuffer(30);

        leftIndex = -1;
        rightIndex = -1;

        searchingRight = false;
        rightResult = -1;
        reset();
    }

    @Override
    public Pair<Boolean, Integer> fillData(Object data, boolean last) {
        int maxSize = 0;
        if (hasStroke()) {
            int strokeLength = currentLength();
            if (strokeLength > 0) {
                FrameData tdata = (FrameData)data;
                tdata.leftKeys = new short[strokeLength];
                tdata.rightKeys = new short[strokeLength];
                tdata.leftGains = new short[strokeLength];
                tdata.rightGains = new short[strokeLength];
                tdata.frcLeft = new float[strokeLength];
                tdata.frcRight = new float[strokeLength];
                tdata.leftEnergy = new float[strokeLength];
                tdata.rightEnergy = new float[strokeLength];
                tdata.distLeft = new float[strokeLength];
                tdata.distRight = new float[strokeLength];
                // Each source column is copied over strokeStart..strokeEnd into the array of
                // matching type, so every array holds strokeLength values.
                source.copyRange(source.ids, tdata.leftKeys, strokeStart, strokeEnd);
                source.copyRange(source.flags, tdata.rightKeys, strokeStart, strokeEnd);
                source.copyRange(source.kinds, tdata.leftGains, strokeStart, strokeEnd);
                source.copyRange(source.levels, tdata.rightGains, strokeStart, strokeEnd);
                source.copyRange(source.minValues, tdata.frcLeft, strokeStart, strokeEnd);
                source.copyRange(source.maxValues, tdata.frcRight, strokeStart, strokeEnd);
                source.copyRange(source.minScales, tdata.leftEnergy, strokeStart, strokeEnd);
                source.copyRange(source.maxScales, tdata.rightEnergy, strokeStart, strokeEnd);
                source.copyRange(source.minWeights, tdata.distLeft, strokeStart, strokeEnd);
                source.copyRange(source.maxWeights, tdata.distRight, strokeStart, strokeEnd);

                tdata.startLeft = 0;
                // startRight is the position of leftIndex inside the stroke, clamped by
                // chooseLeftIndex so it is a valid array index.
                tdata.startRight = chooseLeftIndex(strokeLength);
                tdata.countLeft = lengthToMark();
                tdata.countRight = computeLeftDistance();

                // Frames that arrived after the stroke end, reported back to the caller with the
                // copied stroke.
                maxSize = source.distance(strokeEnd, source.tail);
            }
        }
        return new Pair<Boolean, Integer>(true, maxSize);
    }

    @Override
    public void reset() {
        super.reset();
        // The null check lets reset run even before the constructor has created the windows.
        if (leftWindow != null) {
            leftWindow.reset();
            rightWindow.reset();
            leftAverages.reset();
            rightAverages.reset();
        }
        leftMargin = 0;
        rightMargin = 0;
        leftLimit = -1;
        rightLimit = -1;
        leftIndex = -1;
        rightIndex = -1;
        rightResult = -1;
        searchingRight = false;
    }

    public void addFrame(short leftKey, short rightKey, short leftGain, short rightGain, float frcLeft, float frcRight, float distLeft, float distRight) {
        // tail is read before source.add so that the two weight writes below target the slot tail
        // named when this frame arrived.
        int tail = source.tail;
        source.add(leftKey,	rightKey, leftGain, rightGain, frcLeft,	frcRight, distLeft, distRight);
        source.minWeights[tail] = distLeft;
        source.maxWeights[tail] = distRight;
    }

    @Override
    public boolean detect(boolean refresh) {
        int required = sampleCount();
        // cursor is captured first because findLeftBoundary moves cursor to the tail;
        // findBoundaryRight then reads the same pending samples from this saved start.
        int start = cursor;
        boolean result = false;
        // A first rise sets strokeStart; a later rise becomes strokeEnd only when it lies at least
        // minScore away, otherwise it is ignored and the search continues.
        if (strokeStart == -1) {
            strokeStart = findLeftBoundary(required);
        } else if (strokeEnd == -1) {
            int tempEnd = findLeftBoundary(required);
            if (tempEnd != -1) {
                int score = source.distance(strokeStart, tempEnd);
                if (score >= minScore) {
                    strokeEnd = tempEnd;
                    result = true;
                }
            }
        }
        // The max channel follows the same two-step pattern, setting leftIndex and then
        // rightIndex.
        if (leftIndex == -1) {
            leftIndex = findBoundaryRight(required, start);
        } else if (rightIndex == -1) {
            int tempRight = findBoundaryRight(required, start);
            if (tempRight != -1) {
                int rightCount = source.distance(leftIndex, tempRight);
                if (rightCount >= minScore) {
                    rightIndex = tempRight;
                }
            }
        }
        return result;
    }

    /**
     * Smooths the max values and runs a two-state search: outside a run it waits for 12 averages
     * at or above 20 and returns the index where that run starts; inside a run it waits for 12
     * averages below 20, stores the lowest nearby raw value in rightResult and returns -1. Every
     * other call returns -1.
     */
    public int findBoundaryRight(int required, int start) {
        // read all pending samples of the right channel
        for (int n=0; n<required; n++) {
            rightWindow.push(source.maxValueAt(start, n));
            // store the moving average of the window
            int windowSize = rightWindow.available();
            float windowSum = 0f;
            for (int i=0; i<windowSize; i++) {
                windowSum += rightWindow.valueAt(i);
            }
            // Each pushed average covers up to the last 6 raw values, fewer while the window is
            // filling.
            rightAverages.push((windowSize > 0) ? windowSum / windowSize : 0f);
        }
        int rightAvailable = rightAverages.available();
        float threshold = 20f;
        // Fewer than 12 averages cannot hold a run of 12, so no state change happens until then.
        if (rightAvailable >= 12) {  // wait for minimal number of averages
            if (searchingRight) {
                // count the trailing averages below the threshold
                int blankRight = 0;
                for (int i=rightAvailable-1; i>=0; i--) {
                    // The count stops at 12, so blankRight reaches at most 12 here and the test
                    // below is met only by exactly 12 trailing low averages.
                    if (rightAverages.valueAt(i) >= threshold || blankRight == 12) {
                        break;
                    } else {
                        blankRight++;
                    }
                }
                if (blankRight >= 12) {
                    searchingRight = false;  // gap of 12 averages below the threshold
                    int verifySize = 44;
                    // extend the gap backwards over raw values below the threshold
                    int histCount = source.count();
                    // The 12 newest raw samples are taken as the gap already seen; the scan
                    // continues back over raw values below 20. Example: 100 samples, offsets
                    // 88..99 counted, offset 87 low and 86 high give blankRight 13 and a boundary
                    // at offset 86, the last high sample.
                    int boundaryOffset = histCount - 1 - blankRight;
                    for (int i=boundaryOffset; i>=0; i--) {
                        if (source.currentMaxValue(i) >= threshold) {
                            break;
                        } else {
                            blankRight++;
                        }
                    }
                    boundaryOffset = histCount - 1 - blankRight;
                    int minboundaryOffset = boundaryOffset;
                    if (boundaryOffset < 0) {
                        boundaryOffset = 0;
                    }
                    // The lowest point is searched forward over at most 44 raw values from the
                    // boundary, never past the newest sample.
                    int maximumSize = boundaryOffset + verifySize;
                    if (histCount < maximumSize) {
                        maximumSize = histCount;
                    }
                    // use minimum
                    float minMarginValue = 21f;
                    while (boundaryOffset < maximumSize) {
                        float marginValue = source.currentMaxValue(boundaryOffset);
                        // Only values below 21 qualify, and the strict comparison keeps the
                        // earliest of equal minimums; if none qualify, the boundary offset found
                        // above is kept.
                        if (marginValue < minMarginValue) {
                            minboundaryOffset = boundaryOffset;
                            minMarginValue = marginValue;
                        }
                        boundaryOffset++;
                    }
                    rightResult = source.indexAt(minboundaryOffset);
                }
            } else {
                // count the trailing averages at or above the threshold
                int blankRight = 0;
                for (int i=rightAvailable-1; i>=0; i--) {
                    if (rightAverages.valueAt(i) < threshold || blankRight == 12) {
                        break;
                    } else {
                        blankRight++;
                    }
                }
                if (blankRight >= 12) {
                    searchingRight = true;   // run of 12 averages at or above the threshold
                    // extend the run backwards over averages at or above the threshold
                    int boundaryIndex = blankRight;
                    // The run is extended back over older averages at or above 20, so
                    // boundaryIndex counts the whole run held in the average buffer.
                    for (int i=rightAvailable-1-boundaryIndex; i>=0; i--) {
                        if (rightAverages.valueAt(i) < threshold) {
                            break;
                        } else {
                            boundaryIndex++;
                        }
                    }
                    int histCount = source.count();
                    // The offset just before the run. Example: 100 samples and a run of 15
                    // averages give offset 84, and the scan below covers offsets 84 down to 40.
                    int boundaryOffset = (histCount > boundaryIndex) ? histCount - 1 - boundaryIndex : 0;
                    int earliest = 0;
                    if (boundaryOffset > 44) {
                        earliest = boundaryOffset - 44;
                    }
                    // use minimum
                    int minboundaryOffset = boundaryOffset;
                    float minMarginValue = 21f;
                    while (boundaryOffset >= earliest) {
                        float marginValue = source.currentMaxValue(boundaryOffset);
                        // Zero values are skipped, and the strict comparison keeps the latest of
                        // equal minimums because the scan runs backwards.
                        if (marginValue < minMarginValue && marginValue > 0) {
                            minboundaryOffset = boundaryOffset;
                            minMarginValue = marginValue;
                        }
                        boundaryOffset--;
                    }
                    return source.indexAt(minboundaryOffset);
                }
            }
        }
        return -1;
    }

    /**
     * Mirror of findBoundaryRight on the min values, using inStroke and storing the post-gap
     * minimum in mark; unlike the right channel it also advances cursor, so it must run before
     * findBoundaryRight in detect.
     */
    public int findLeftBoundary(int required) {
        // read all pending samples of the left channel
        for (int n=0; n<required; n++) {
            leftWindow.push(source.minValueAt(cursor, n));
            // store the moving average of the window
            int windowSize = leftWindow.available();
            float windowSum = 0f;
            for (int i=0; i<windowSize; i++) {
                windowSum += leftWindow.valueAt(i);
            }
            leftAverages.push((windowSize > 0) ? windowSum / windowSize : 0f);
        }
        // Every pending sample has now been consumed, so the next call starts reading from the
        // current tail.
        cursor = source.tail;
        int leftAvailable = leftAverages.available();
        float threshold = 20f;
        if (leftAvailable >= 12) {  // wait for minimal number of averages
            if (inStroke) {
                // count the trailing averages below the threshold
                int blankLeft = 0;
                for (int i=leftAvailable-1; i>=0; i--) {
                    if (leftAverages.valueAt(i) >= threshold || blankLeft == 12) {
                        break;
                    } else {
                        blankLeft++;
                    }
                }
                if (blankLeft >= 12) {
                    inStroke = false;  // gap of 12 averages below the threshold
                    int verifySize = 44;
                    // extend the gap backwards over raw values below the threshold
                    int histCount = source.count();
                    int boundaryOffset = histCount - 1 - blankLeft;
                    for (int i=boundaryOffset; i>=0; i--) {
                        if (source.currentMinValue(i) >= threshold) {
                            break;
                        } else {
                            blankLeft++;
                        }
                    }
                    boundaryOffset = histCount - 1 - blankLeft;
                    int minboundaryOffset = boundaryOffset;
                    if (boundaryOffset < 0) {
                        boundaryOffset = 0;
                    }
                    int maximumSize = boundaryOffset + verifySize;
                    if (histCount < maximumSize) {
                        maximumSize = histCount;
                    }
                    // use minimum
                    float minMarginValue = 21f;
                    while (boundaryOffset < maximumSize) {
                        float marginValue = source.currentMinValue(boundaryOffset);
                        if (marginValue < minMarginValue) {
                            minboundaryOffset = boundaryOffset;
                            minMarginValue = marginValue;
                        }
                        boundaryOffset++;
                    }
                    // mark receives the index of the lowest min value after the gap, found as in
                    // findBoundaryRight.
                    mark = source.indexAt(minboundaryOffset);
                }
            } else {
                // count the trailing averages at or above the threshold
                int blankLeft = 0;
                for (int i=leftAvailable-1; i>=0; i--) {
                    if (leftAverages.valueAt(i) < threshold || blankLeft == 12) {
                        break;
                    } else {
                        blankLeft++;
                    }
                }
                if (blankLeft >= 12) {
                    inStroke = true;   // run of 12 averages at or above the threshold
                    // extend the run backwards over averages at or above the threshold
                    int boundaryIndex = blankLeft;
                    for (int i=leftAvailable-1-boundaryIndex; i>=0; i--) {
                        if (leftAverages.valueAt(i) < threshold) {
                            break;
                        } else {
                            boundaryIndex++;
                        }
                    }
                    int histCount = source.count();
                    int boundaryOffset = (histCount > boundaryIndex) ? histCount - 1 - boundaryIndex : 0;
                    int earliest = 0;
                    if (boundaryOffset > 44) {
                        earliest = boundaryOffset - 44;
                    }
                    // use minimum
                    int minboundaryOffset = boundaryOffset;
                    float minMarginValue = 21f;
                    while (boundaryOffset >= earliest) {
                        float marginValue = source.currentMinValue(boundaryOffset);
                        if (marginValue < minMarginValue && marginValue > 0) {
                            minboundaryOffset = boundaryOffset;
                            minMarginValue = marginValue;
                        }
                        boundaryOffset--;
                    }
                    // The returned index is the lowest positive min value below 21 within 44
                    // samples before the run, or the sample just before the run if none qualifies.
                    return source.indexAt(minboundaryOffset);
                }
            }
        }
        return -1;
    }

    @Override
    public void advance() {
        super.advance();
        leftIndex = -1;
        rightIndex = -1;
        searchingRight = false;
        rightResult = -1;
    }

    /**
     * Example: strokeLength 80 with leftIndex 95 frames after strokeStart returns 79, so the value
     * always indexes into the stroke arrays; it returns 0 when either index is unset.
     */
    public int chooseLeftIndex(int strokeLength) {
        int dist;
        if (strokeStart != -1 && leftIndex != -1) {
            dist = source.distance(strokeStart, leftIndex);
        } else {
            dist = 0;
        }
        if (dist >= strokeLength) {
            return strokeLength - 1;
        } else {
            return dist;
        }
    }

}
