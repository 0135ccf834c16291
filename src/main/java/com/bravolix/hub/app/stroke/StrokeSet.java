/*
 * Extends the segment list with left and right stroke lists, read and written after the inherited
 * segments in both JSON and binary form. After either read, the side lists get their totals
 * updated, and then the summary lists are filled from them with appendValid and updated again. The
 * summaries are therefore derived data that writeTo and writeBinary do not store.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class StrokeSet<T extends Trackpoint> extends SegmentList<T> {
	/**
	 * Raw strokes per side, serialised as strokes_left and strokes_right.
	 */
	public SampleList<SwimSample> leftStrokes = new SampleList<SwimSample>();
	public SampleList<SwimSample> rightStrokes = new SampleList<SwimSample>();
	/**
	 * Built from the side lists on each read, not serialised.
	 */
	public SampleList<SwimSample> leftSummary = new SampleList<SwimSample>();
	public SampleList<SwimSample> rightSummary = new SampleList<SwimSample>();

	@Override
	public void writeTo(int fileTag, PrintStream out, DecimalFormat format) {
		out.append("{");
		out.append("\"strokes\":[");
		// Segments are written comma-separated through writeJsonObject, while side strokes use
		// writeJsonWrapped.
		int n = items.size();
		if (n > 0) {
			get(0).writeJsonObject(fileTag, out, format);
			for (int k = 1; k < n; k++) {
				out.append(", ");
				get(k).writeJsonObject(fileTag, out, format);
			}
		}
		out.append("],\"strokes_left\":[");
		int m = leftStrokes.size();
		if (m > 0) {
			leftStrokes.get(0).writeJsonWrapped(fileTag, out, format);
			for (int k = 1; k < m; k++) {
				out.append(", ");
				leftStrokes.get(k).writeJsonWrapped(fileTag, out, format);
			}
		}
		out.append("],\"strokes_right\":[");
		m = rightStrokes.size();
		if (m > 0) {
			rightStrokes.get(0).writeJsonWrapped(fileTag, out, format);
			for (int k = 1; k < m; k++) {
				out.append(", ");
				rightStrokes.get(k).writeJsonWrapped(fileTag, out, format);
			}
		}
		out.append("]}");
	}

	/**
	 * Side entries are appended to the existing lists; nothing here clears them before reading.
	 */
	public void readJson(int fileTag, JSONObject json, SampleFactory factory) throws JSONException {
		super.readJson(fileTag, json.getJSONArray("strokes"), factory);
		JSONArray stArray = json.getJSONArray("strokes_left");
		int n = stArray.length();
		leftStrokes.ensureCapacity(n);
		for (int k = 0; k < n; k++) {
			SwimSample entry = new SwimSample();
			entry.readJson(fileTag, stArray.getJSONObject(k));
			leftStrokes.add(entry);
		}
		stArray = json.getJSONArray("strokes_right");
		n = stArray.length();
		rightStrokes.ensureCapacity(n);
		for (int k = 0; k < n; k++) {
			SwimSample entry = new SwimSample();
			entry.readJson(fileTag, stArray.getJSONObject(k));
			rightStrokes.add(entry);
		}
		// Files older than tag 4 need the legacy totals calculation
		boolean useStrokeIndex_ = (fileTag < 4);
		leftStrokes.updateTotals(useStrokeIndex_);
		rightStrokes.updateTotals(useStrokeIndex_);
		// Summaries are filled only after the side totals are updated, and always use the
		// non-legacy update.
		leftSummary.appendValid(leftStrokes);
		rightSummary.appendValid(rightStrokes);
		leftSummary.updateTotals(false);
		rightSummary.updateTotals(false);
	}

	@Override
	public boolean writeBinary(SizedPacketBuffer buffer) {
		super.writeBinary(buffer);
		int n = leftStrokes.size();
		// Each side's count is written before its entries so readBinary knows how many to read.
		Writer.writeUnsignedInt(buffer, n);
		for (int k = 0; k < n; k++) {
			leftStrokes.get(k).writeBinary(buffer);
		}
		n = rightStrokes.size();
		Writer.writeUnsignedInt(buffer, n);
		for (int k = 0; k < n; k++) {
			rightStrokes.get(k).writeBinary(buffer);
		}

		return true;
	}

	@Override
	public boolean readBinary(SizedPacketBuffer buffer, SampleFactory factory) {
		super.readBinary(buffer, factory);
		// The unsigned count is cast to int to size the list and drive the loop.
		int n = (int) Reader.readUnsignedInt(buffer);
		leftStrokes.ensureCapacity(n);
		for (int k = 0; k < n; k++) {
			SwimSample entry = new SwimSample();
			entry.readBinary(buffer);
			leftStrokes.add(entry);
		}
		n = (int) Reader.readUnsignedInt(buffer);
		rightStrokes.ensureCapacity(n);
		for (int k = 0; k < n; k++) {
			SwimSample entry = new SwimSample();
			entry.readBinary(buffer);
			rightStrokes.add(entry);
		}
		// Files older than tag 4 need the legacy totals calculation
		boolean useStrokeIndex_ = (buffer.tag < 4);
		leftStrokes.updateTotals(useStrokeIndex_);
		rightStrokes.updateTotals(useStrokeIndex_);
		leftSummary.appendValid(leftStrokes);
		rightSummary.appendValid(rightStrokes);
		leftSummary.updateTotals(false);
		rightSummary.updateTotals(false);
		return true;
	}

	@Override
	public int byteSize(int fileTag) {
		// The 8 covers the two counts written ahead of the side lists; each stroke then adds its
		// own size for this tag.
		int n = super.byteSize(fileTag) + 8;
		int s, k;
		s = leftStrokes.size();
		for (k = 0; k < s; k++) {
			n += leftStrokes.get(k).getSize(fileTag);
		}
		s = rightStrokes.size();
		for (k = 0; k < s; k++) {
			n += rightStrokes.get(k).getSize(fileTag);
		}
		return n;
	}
}
