/*
 * SegmentList holds an ordered list of track points in items, and a second list, index, that is
 * filled from items after each read. writeTo and writeBinary serialize items as a JSON array or as
 * a count-prefixed run of records. readJson and readBinary create each point through a
 * SampleFactory, append it, recompute totals on items, and then copy the valid points into index
 * and recompute its totals. byteSize predicts the binary size using the same count prefix.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;

import com.bravolix.hub.util.SizedPacketBuffer;
import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;

public class SegmentList<T extends Trackpoint> {

    public SampleList<T> items;
    public SampleList<T> index;

    public int cursor = -1;

    public SegmentList() {
        items = new SampleList<>();
        index = new SampleList<>();
    }

    public T get(int index) {
        return items.get(index);
    }

    /**
     * An empty list prints "[]"; the items are separated by ", ".
     */
    public void writeTo(int format, PrintStream out, DecimalFormat df) {
        out.append("[");
        int count = items.size();
        if (count > 0) {
            get(0).writeJsonObject(format, out, df);
            for (int i = 1; i < count; i++) {
                out.append(", ");
                get(i).writeJsonObject(format, out, df);
            }
        }
        out.append("]");
    }

    /**
     * Points are appended, not replaced, so reading into a non-empty list extends both items and
     * index. The cast to T is unchecked, so the factory must produce the list's element type.
     * Formats below 4 pass true to updateTotals.
     */
    public void readJson(int format, JSONArray items, SampleFactory factory) throws JSONException {
        int itemCount = items.length();
        this.items.ensureCapacity(itemCount);
        for (int i = 0; i < itemCount; i++) {
            Trackpoint sample = factory.createSample();
            sample.readJson(format, items.getJSONObject(i));
            this.items.add((T) sample);
        }

        this.items.updateTotals(format < 4);
        this.index.appendValid(this.items);
        this.index.updateTotals(false);
    }

    /**
     * Also counts as empty when the first point is not complete, even if more points follow.
     */
    public boolean isEmpty() {
        return items.isEmpty() || !get(0).isComplete();
    }

    /**
     * Layout: uint32 point count followed by each point's own binary record.
     */
    public boolean writeBinary(SizedPacketBuffer data) {
        int itemCount = items.size();
        Writer.writeUnsignedInt(data, itemCount);
        for (int i = 0; i < itemCount; i++) {
            get(i).writeBinary(data);
        }
        return true;
    }

    /**
     * The buffer's tag takes the place of the JSON format number here, so tag values below 4
     * recompute totals the same way formats below 4 do. The pre-sizing is capped at 4096 whatever
     * count the data declares.
     */
    public boolean readBinary(SizedPacketBuffer b, SampleFactory factory) {
        long itemCount = Reader.readUnsignedInt(b);
        this.items.ensureCapacity((int) Math.min(itemCount, 4096));
        for (long i = 0; i < itemCount; i++) {
            Trackpoint sample = factory.createSample();
            sample.readBinary(b);
            this.items.add((T) sample);
        }
        this.items.updateTotals(b.tag < 4);
        this.index.appendValid(this.items);
        this.index.updateTotals(false);
        return true;
    }

    /**
     * Four bytes for the count prefix, plus the sum of each point's recordSize for the given
     * format.
     */
    public int byteSize(int format) {
        int size = 4;
        int count = items.size();
        for (int n = 0; n < count; n++) {
            int m =  get(n).recordSize(format);
            size += m;
        }
        return size;
    }

}
