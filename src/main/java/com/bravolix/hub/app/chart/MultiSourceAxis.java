/*
 * Plots sources against time by giving each series a SampleList of TimeInterval samples from a
 * SegmentList model, with a sample's endTime as its x position. rebuildBands fills bandsA with one
 * band per source and bandsB with each distinct band once; setModel and setSources both call it,
 * so it works from the current sources and count. The x extent comes from maxBandWidth, the
 * largest running total among the distinct bands. The zoom and layout steps follow the base class
 * but size against that width instead of a point count, using LEVELS.
 */
package com.bravolix.hub.app.chart;

import com.bravolix.hub.app.stroke.SampleList;
import com.bravolix.hub.app.stroke.SegmentList;
import com.bravolix.hub.app.stroke.StrokeSet;
import com.bravolix.hub.app.stroke.TimeInterval;
import com.bravolix.hub.i.slots.ControlSlots;
import com.bravolix.hub.i.slots.PlainItemB;
import com.bravolix.hub.util.IntRange;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.views.graph.ZoomLevels;
import com.bravolix.hub.views.graph.ZoomStep;

public class MultiSourceAxis extends ZoomableAxis {
    public static final ZoomStep[] LEVELS = {
            new ZoomStep(0, 60, 60, 10.0, 5.0),

            new ZoomStep(60, 180, 180, 20.0, 10.0),

            new ZoomStep(180, 300, 300, 30.0, 15.0),

            new ZoomStep(300, 600, 600, 60.0, 30.0)
    };
    /**
     * True picks model.items and the stroke lists, false picks model.index and the summary lists;
     * a change takes effect only on the next rebuildBands.
     */
    public boolean useStart = true;
    public SegmentList model = null;
    /**
     * rebuildBands writes one entry per source, so count must not exceed the array length of 3.
     */
    SampleList<TimeInterval>[] bandsA = new SampleList[3];
    SampleList<TimeInterval>[] bandsB = new SampleList[3];
    int countA = 0;
    int countB = 0;

    public MultiSourceAxis() {
        super();
        // The base constructor already ran this class's fitData through setPoints before these
        // field initializers, while bandsB was still null, so that first fit had width 0; swapping
        // in LEVELS and refitting replaces it.
        viewport2 = new ZoomLevels(LEVELS);
        fitData();
    }

    @Override
    public float valueOfStep(int series, int group, int index) {
        return model != null && count > 0 ? bandsA[series].get(index).endTime : 0;
    }

    @Override
    public int columnCount(int series, int group) {
        return model != null && count > 0 && series < countA ? bandsA[series].size() : 0;
    }

    // Estimates the position from the running total, then walks to the sample that bounds the step.
    public int findIndex(SampleList<TimeInterval> bandA, int count, float step, boolean leftEdge) {
        // Example: runningTotal 100, count 50 and step 30 give round(0.3 * 50) = 15 as the first
        // guess; a step at or past runningTotal starts at the last sample.
        int index = step >= bandA.runningTotal ? count - 1 : Math.round(step / bandA.runningTotal * count);
        if (index >= count) index = count - 1;
        // Left edge: ends on the last sample whose endTime is at or before step, or 0 if there is
        // none. The walks find that bound only when endTime does not decrease along the band.
        if (leftEdge) {
            if (!(bandA.get(index).endTime > step)) {
                for (index++; index < count; index++)
                    if (bandA.get(index).endTime > step)
                        break;
                index--;
            } else {
                for (index--; index >= 0; index--)
                    if (bandA.get(index).endTime <= step)
                        break;
                if (index < 0) index = 0;
            }
        } else  {
            if (!(bandA.get(index).endTime > step)) {
                for (index++; index < count; index++)
                    if (bandA.get(index).endTime > step)
                        break;
                if (index >= count) index = count - 1;
            } else {
                for (index--; index >= 0; index--)
                    if (bandA.get(index).endTime <= step)
                        break;
                // A walk back that finds nothing leaves index 0, which is then the first sample
                // past step; otherwise moving forward one lands on that first sample past step.
                if (index < 0) index = 0;
                else if (index < count - 1) index++;
            }
        }
        return index;
    }

    @Override
    public void xIndexRange(int series, int group, IntRange range) {
        SampleList<TimeInterval> bandA = bandsA[series];
        int count = bandA.size();
        if (count > 0) {
            // Edges at or beyond the bounds skip the search and take the first or last sample.
            if (viewport.contentRect.left <= 0)
                range.start = 0;
            else
                range.start = findIndex(bandA, count, viewport.contentRect.left, true);

            if (viewport.contentRect.right >= viewport.viewBounds.right)
                range.end = count - 1;
            else
                range.end = findIndex(bandA, count, viewport.contentRect.right, false);
        } else {
            range.start = -1;
            range.end = -1;
        }
    }

    @Override
    public String formatX(int index) {
        return MiscUtils.formatHms(index * (int) viewport2.stepX);
    }

    public void setModel(SegmentList model) {
        // Compared by reference, so a model whose lists changed in place needs rebuildBands called
        // directly.
        if (this.model != model) {
            this.model = model;
            rebuildBands();
        }
    }

    @Override
    public void setSources(PlainItemB[] sources, int count) {
        super.setSources(sources, count);
        rebuildBands();
    }

    public boolean containsBand(SampleList band) {
        boolean found = false;
        for (int i = 0; i < countB; i++)
            if (bandsB[i] == band) {
                found = true;
                break;
            }
        return found;
    }

    @Override
    public float normalizedStep(int series, int group, int stepIndex) {
        float r = 0;
        if (count > 0) {
            PlainItemB som = sources[series];
            // Same scaling as the base but reads from this series' band: value 50 with minValue 0,
            // range 200, bottom 100 and scale 1 gives 25.
            r = (bandsA[series].get(stepIndex)
                    .getValue(som.typeCode) - som.valueFormat.minValue
                    ) * viewport.viewBounds.bottom / som.valueFormat.range * scale;
        }
        return r;
    }

    @Override
    public void zoom(int maxX)
    {
        if (maxX == 0) {
            this.zoomedOut = true;
            atEnd = true;

            fitData();
            resetViewport();
        } else {
            this.zoomedOut = false;
            int maxY = maxBandWidth();

            if (maxX <= maxY) {
                setRange(maxX, maxY);
                if (atEnd || viewport.contentRect.left + maxX >= viewport.viewBounds.right) {
                    viewport.contentRect.right = viewport.viewBounds.right;
                    viewport.contentRect.left = viewport.contentRect.right - maxX;
                } else {
                    viewport.contentRect.right = viewport.contentRect.left + maxX;
                    // Returning skips atEnd = true, so atEnd stays false and refreshLayout leaves
                    // this window where it is.
                    return;
                }
            } else {
                resize(maxX);
                resetViewport();
            }

            atEnd = true;
        }
    }

    @Override
    public void fitData()
    {
        resize(maxBandWidth());
    }

    @Override
    public void refreshLayout() {
        int maxY = maxBandWidth();
        if (zoomedOut) {
            // Refits only while the current level is below the data width and viewport2 reports
            // isNotMax.
            if (viewport2.index < maxY && viewport2.isNotMax())
                fitData();
            resetViewport();
        } else {
            int maxX = (int) viewport.contentRect.width();
            if (maxX <= maxY)
                setRange(maxX, maxY);

            if (atEnd) {
                viewport.contentRect.right = viewport.viewBounds.right;
                viewport.contentRect.left = viewport.contentRect.right - maxX;
            }
        }
        this.zoomIn();
    }

    public void rebuildBands() {
        // Entries past the reset counts stay in the arrays, but containsBand and maxBandWidth
        // ignore them.
        countA = 0;
        countB = 0;
        if (model != null) {
            final SampleList<TimeInterval> band = useStart ? model.items : model.index;

            if (model instanceof StrokeSet) {
                final SampleList<TimeInterval> bandL = useStart ? ((StrokeSet) model).leftStrokes : ((StrokeSet) model).leftSummary;
                final SampleList<TimeInterval> bandR = useStart ? ((StrokeSet) model).rightStrokes : ((StrokeSet) model).rightSummary;

                // Type A sources take the left band, type B sources the right band and all others
                // the shared band; containsBand keeps each band once in bandsB.
                for (int i = 0; i < count; i++) {
                    if (ControlSlots.isTypeA(sources[i].typeCode)) {
                        bandsA[countA++] = bandL;
                        if (!containsBand(bandL)) bandsB[countB++] = bandL;
                    } else if (ControlSlots.isTypeB(sources[i].typeCode)) {
                        bandsA[countA++] = bandR;
                        if (!containsBand(bandR)) bandsB[countB++] = bandR;
                    } else {
                        bandsA[countA++] = band;
                        if (!containsBand(band)) bandsB[countB++] = band;
                    }
                }
            } else {
                // All series share one band, so bandsB gets it exactly once.
                for (int i = 0; i < count; i++)
                    bandsA[countA++] = band;
                bandsB[countB++] = band;
            }
        }
    }

    public int maxBandWidth() {
        float maxY = 0;
        if (bandsB != null) {
            if (countB > 0) {
                maxY = bandsB[0].runningTotal;
                for (int i = 1; i < countB; i++)
                    if (maxY < bandsB[i].runningTotal)
                        maxY = bandsB[i].runningTotal;
            }
            // Adds 1 even with no bands, so an empty model still gives width 1; a largest total of
            // 59.2 becomes 60.2 and rounds up to 61.
            maxY++;
        }
        return (int) Math.ceil(maxY);
    }
}
