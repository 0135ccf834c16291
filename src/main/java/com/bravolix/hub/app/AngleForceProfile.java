/*
 * Accumulates force readings from repeated samples at 31 reference angles spaced evenly over a
 * start-to-end range. It keeps running sums, per-angle averages, and averaged start and end
 * angles. The constructor calls initAngles and then reset. Each addSample call adds to the sums
 * and recomputes every average, and reset clears them. The averages go out to and come back from
 * JSON or a binary packet with the same field order, and reading replaces the angle and average
 * arrays with the received ones.
 */
package com.bravolix.hub.app;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Generates force averages at equally spaced reference angles over the
 * defined angle range. */
public class AngleForceProfile {
	public int startIndex;
	public int endIndex;
	public int[] angles;
	public float[] forceAvgs;
	public float angleAvgStart, angleAvgEnd;
	/**
	 * Per-angle force totals over all samples; forceAvgs[i] is forceSums[i] divided by
	 * sampleCount.
	 */
	public float[] forceSums;
	/**
	 * minAngleIndex and maxAngleIndex are running sums of each sample's start and end angles;
	 * divided by sampleCount they give angleAvgStart and angleAvgEnd.
	 */
	public int sampleCount, minAngleIndex, maxAngleIndex;

	////////////////////////////////////////////////////////////////////////
	public AngleForceProfile(int angStart, int angEnd) {
		this.startIndex = angStart;
		this.endIndex = angEnd;
		this.angles = new int[31];
		this.forceSums = new float[this.angles.length];
		this.forceAvgs = new float[this.angles.length];
		initAngles();
		reset();
	}

	/** Performs linear interpolation between two points. */
	protected float interpolate (float y0, short x0, float y1, short x1, int x) {
		// Float slope times offset from x0; e.g. y0=10 at x0=4, y1=20 at x1=8 and x=5 gives 10 +
		// 2.5 * 1 = 12.5.
		return y0 + (y1 - y0) / (x1 - x0) * (x - x0);
	}

	public int byteSize(int sampleCount) {
		// The argument is not read. The 12 bytes cover the two averaged angles and the count, and
		// 8 bytes per entry cover one angle and one force, matching write's layout; 31 entries
		// give 260.
		return forceAvgs.length * 8 + 12;
	}

	/** Generates equally-spaced reference angle positions over input range. */
	protected void initAngles() {
		// Step across the 30 gaps between 31 angles; e.g. a range of 0 to 90 gives dx 3 and angles
		// 0, 3, ..., 90.
		float dx = (float) (this.endIndex - this.startIndex) / 
			(this.angles.length - 1);
		this.angles[0] = this.startIndex;
		for (int i = 1, end = this.angles.length - 1; i < end; i++)
			this.angles[i] = Math.round(this.startIndex + i * dx);
		// Both ends are set exactly so that rounding of i * dx cannot shift them.
		this.angles[this.angles.length - 1] = this.endIndex;
	}

	public void writeJson(int sampleCount, PrintStream stream, 
			DecimalFormat format) {
		// Writes the same keys that readJson expects; sampleCount is not read.
		stream.append("{");
		
		stream.append("\"ang_avg_start\":");
		stream.append(String.valueOf(this.angleAvgStart));
		stream.append(",\"ang_avg_end\":");
		stream.append(String.valueOf(this.angleAvgEnd));
		
		//angle index array
		stream.append(",\"angles\":[");
		if (forceAvgs.length > 0) {
			stream.append(String.valueOf(angles[0]));
			for (int i = 1; i < forceAvgs.length; i++) {
				stream.append(", ");
				stream.append(String.valueOf(angles[i]));
			}
		}
		
		//force average array
		stream.append("],\"force_avgs\":[");
		if (forceAvgs.length > 0) {
			stream.append(String.valueOf(forceAvgs[0]));
			for (int i = 1; i < forceAvgs.length; i++) {
				stream.append(", ");
				stream.append(String.valueOf(forceAvgs[i]));
			}
		}
		stream.append("]}");
	}
	
	public void readJson(int sampleCount, JSONObject json) 
			throws JSONException {
		this.angleAvgStart = (float) json.getDouble("ang_avg_start");
		this.angleAvgEnd = (float) json.getDouble("ang_avg_end");
		
		JSONArray angArray = json.getJSONArray("angles");
		int size = angArray.length();
		// The arrays take their length from the JSON rather than the 31 set up by the constructor;
		// forceSums keeps its old size.
		this.angles = new int[size];
		for (int i = 0; i < size; i++)
			this.angles[i] = angArray.getInt(i);
		
		JSONArray avgArray = json.getJSONArray("force_avgs");
		size = avgArray.length();
		this.forceAvgs = new float[size];
		for (int i = 0; i < size; i++)
			this.forceAvgs[i] = (float) avgArray.getDouble(i);
	}

	////////////////////////////////////////////////////////////////////////
	/** Adds a sample from iStart to iEnd. The force at each reference angle
	 * in range is taken from the samples before iMid, interpolated linearly
	 * where no sample lies exactly on the angle. */
	public void addSample(float[] forces, short[] angles, 
			int iStart, int iMid, int iEnd) {
		// Skips the sample when there are no forces, an index is -1, iStart is past the data or
		// iMid is past its end; nothing is counted then.
		if (forces == null || iStart == -1 || iStart >= forces.length || 
				iMid > forces.length || iEnd == -1)
			return; 

		//calculate average boundary angles
		sampleCount++;
		short angStart = angles[iStart], angEnd = angles[iEnd];
		// E.g. two samples starting at angles 10 and 20 leave minAngleIndex 30 and angleAvgStart
		// 15.
		this.minAngleIndex += angStart;
		this.maxAngleIndex += angEnd;
		this.angleAvgStart = (float) this.minAngleIndex / sampleCount;
		this.angleAvgEnd = (float) this.maxAngleIndex / sampleCount;

		int i;
		// Finds the first reference angle at or above the sample's start angle.
		for (i = 0; i < this.angles.length; i++)
			if (this.angles[i] >= angStart)
				break;
		for ( ; i < this.angles.length; i++) {
			int angle = this.angles[i];
			if (angle > angEnd)
				break;
			// iStart is a cursor kept across reference angles, so each sample before iMid is
			// scanned once, which relies on the angles ascending up to iMid. A reference angle
			// with no sample at or past it before iMid adds nothing and averages in as zero.
			for ( ; iStart < iMid; iStart++) {
				if (angles[iStart] == angle) {
					this.forceSums[i] += forces[iStart];
					break;
				}
				else if (angles[iStart] > angle) {
					// The first sample past the angle is interpolated with the one before it; at
					// index 0 there is no earlier point, so its force is used as is.
					this.forceSums[i] += (iStart == 0) ? forces[iStart] : 
						interpolate(forces[iStart - 1], angles[iStart - 1], 
							forces[iStart], angles[iStart], angle);
					break;
				}
			}
		}

		//update averages
		for (i = 0; i < this.forceAvgs.length; i++)
			this.forceAvgs[i] = this.forceSums[i] / this.sampleCount;
	}

	/////////////////////////////////////////////////////////////////////////
	////////////////////////// PACKET GENERATION ////////////////////////////
	/////////////////////////////////////////////////////////////////////////
	public boolean write(SizedPacketBuffer packet) {
		// Order: two floats, the entry count, all angles, then all forces; read expects exactly
		// this order.
		BinaryCodec.Writer.writeFloat(packet, this.angleAvgStart);
		BinaryCodec.Writer.writeFloat(packet, this.angleAvgEnd);
		BinaryCodec.Writer.writeUnsignedInt(packet, this.forceAvgs.length);
		
		for (int i = 0; i < this.forceAvgs.length; i++)
			BinaryCodec.Writer.writeUnsignedInt(packet, this.angles[i]);
		for (int i = 0; i < this.forceAvgs.length; i++)
			BinaryCodec.Writer.writeFloat(packet, this.forceAvgs[i]);
		return true;
	}

	////////////////////////////////////////////////////////////////////////
	////////////////////////// PACKET PARSING ///////////////////////////////
	////////////////////////////////////////////////////////////////////////
	public void reset() {
		// Clears sums and averages up to forceSums' length; the reference angles are kept.
		for (int i = 0; i < this.forceSums.length; i++) {
			this.forceSums[i] = 0f;
			this.forceAvgs[i] = 0f;
		}
		this.angleAvgStart = this.angleAvgEnd = 0f;
		this.sampleCount = this.minAngleIndex = this.maxAngleIndex = 0;
	}

	public boolean read(SizedPacketBuffer packet) {
		this.angleAvgStart = BinaryCodec.Reader.readFloat(packet);
		this.angleAvgEnd = BinaryCodec.Reader.readFloat(packet);
		// This one count sizes both the angle and the force arrays.
		int size = (int) BinaryCodec.Reader.readUnsignedInt(packet);
		this.angles = new int[size];
		for (int i = 0; i < size; i++)
			this.angles[i] = (int) BinaryCodec.Reader.readUnsignedInt(packet);
		this.forceAvgs = new float[size];
		for (int i = 0; i < size; i++)
			this.forceAvgs[i] = BinaryCodec.Reader.readFloat(packet);
		return true;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// aux methods
	/////////////////////////////////////////////////////////////////////////
	public float maxForce() {
		// Starting at 0 means an empty array or all-negative averages return 0.
		float maxForce = 0f;
		for (int i = 0, size = forceAvgs.length; i < size; i++)
			if (maxForce < forceAvgs[i])
				maxForce = forceAvgs[i];
		return maxForce;
	}
}
