/*
 * Holds one lap's totals, maxima and time-weighted power and heart rate averages, built up sample
 * by sample through accumulate and written to JSON, a fixed binary record and lap XML. Subclasses
 * extend each format by calling the base method first and then appending their own fields. They
 * also fill the empty XML hooks, which writeLapXml calls at fixed points. readBinary must consume
 * fields in the order writeBinary emits them.
 */
package com.bravolix.hub.app.stroke;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.SizedPacketBuffer;

public class Lap {
	public float time = 0.0f;
	public float distance = 0.0f;
	public float calories;
	public float avgPower = 0.0f;
	public float maxPower = 0.0f;
	public float avgHeartRate = 0.0f;
	public float maxHeartRate = 0.0f;

	// Running sums for the time-weighted averages
	public float powerWeightedSum;
	/**
	 * Heart rate keeps its own sum and its own hrTime, so samples whose reading is rejected add
	 * neither value nor time to the heart rate average.
	 */
	public float hrWeightedSum;
	public float hrTime;

	public Lap() {
		reset();
	}

	// Size in bytes of the binary record for the given file tag
	public int recordSize(int fileTag) {
		// 28 bytes covers the seven floats writeBinary writes, four bytes each.
		return 28;
	}

	/**
	 * Clears only the running sums; time, distance, calories, the averages and the maxima keep
	 * their values.
	 */
	public void reset() {
		powerWeightedSum = 0f;
		hrWeightedSum = 0f;
		hrTime = 0f;
	}

	/**
	 * Writes members without braces or a leading comma, so subclasses can append ",key:value"
	 * pairs after calling super; writeJsonObject adds the braces.
	 */
	public void writeJson(int fileTag, PrintStream out, DecimalFormat format) {
		out.append("\"time\":");
		out.append(String.valueOf(time));
		out.append(",\"dist\":");
		out.append(String.valueOf(distance));
		out.append(",\"cal\":");
		out.append(String.valueOf(calories));
		out.append(",\"pwr_avg\":");
		out.append(String.valueOf(avgPower));
		out.append(",\"pwr_max\":");
		out.append(String.valueOf(maxPower));
		out.append(",\"hr_avg\":");
		out.append(String.valueOf(avgHeartRate));
		out.append(",\"hr_max\":");
		out.append(String.valueOf(maxHeartRate));
	}

	public void readJson(int fileTag, JSONObject json) throws JSONException {
		time = (float) json.getDouble("time");
		distance = (float) json.getDouble("dist");
		calories = (float) json.getDouble("cal");
		avgPower = (float) json.getDouble("pwr_avg");
		maxPower = (float) json.getDouble("pwr_max");
		avgHeartRate = (float) json.getDouble("hr_avg");
		maxHeartRate = (float) json.getDouble("hr_max");
	}

	public void accumulate(Trackpoint block) {
		// Each sample's startTime is added as a duration and weights its power: power 100 for 2
		// then 250 for 1 gives (200 + 250) / 3 = 150.
		time += block.startTime;
		calories += block.calories;
		powerWeightedSum += block.power * block.startTime;
		avgPower = (time > 0f) ? (powerWeightedSum / time) : 0f;
		if (maxPower < block.power)
			maxPower = block.power;
		// Heart rate only counts while the reading is valid
		if (AppUtils.DeviceEnvironment.isValidCadence(block.heartRate)) {
			hrWeightedSum += block.heartRate * block.startTime;
			hrTime += block.startTime;
			avgHeartRate = (hrTime > 0f) ? (hrWeightedSum / hrTime) : 0f;
			if (maxHeartRate < block.heartRate)
				maxHeartRate = block.heartRate;
		}
	}

	public void onStroke(SwimSample block) {
	}

	public void writeAvgSpeedXml(PrintStream out) {
	}

	/**
	 * Emits the lap header and calls writeMaxSpeedXml, writeCadenceXml and writeAvgSpeedXml at
	 * their slots. The output ends with the Lap element and a Track element both left open.
	 */
	public void writeLapXml(PrintStream out, String startTime) {
		out.append("<Lap StartTime=\"");
		out.append(startTime);
		out.append("\"><TotalTimeSeconds>");
		out.append(String.valueOf(time));
		out.append("</TotalTimeSeconds>");
		out.append("<DistanceMeters>");
		out.append(String.valueOf(distance));
		out.append("</DistanceMeters>");
		writeMaxSpeedXml(out);
		out.append("<Calories>");
		out.append(String.valueOf(Math.round(calories)));
		out.append("</Calories>");
		// Heart rate elements appear only when an accepted reading raised maxHeartRate above zero.
		if (maxHeartRate > 0f) {
			out.append("<AverageHeartRateBpm><Value>");
			out.append(String.valueOf(Math.round(avgHeartRate)));
			out.append("</Value></AverageHeartRateBpm><MaximumHeartRateBpm><Value>");
			out.append(String.valueOf(Math.round(maxHeartRate)));
			out.append("</Value></MaximumHeartRateBpm>");
		}
		out.append("<Intensity>Active</Intensity>");
		writeCadenceXml(out);
		out.append("<TriggerMethod>Manual</TriggerMethod><Extensions>");
		out.append("<LX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
		writeAvgSpeedXml(out);
		out.append("<AvgWatts>");
		out.append(String.valueOf(Math.round(avgPower)));
		out.append("</AvgWatts><MaxWatts>");
		out.append(String.valueOf(Math.round(maxPower)));
		out.append("</MaxWatts></LX></Extensions><Track>");
	}

	/**
	 * The field order here fixes the record layout that readBinary reads back.
	 */
	public boolean writeBinary(SizedPacketBuffer buffer) {
		Writer.writeFloat(buffer, time);
		Writer.writeFloat(buffer, distance);
		Writer.writeFloat(buffer, calories);
		Writer.writeFloat(buffer, avgPower);
		Writer.writeFloat(buffer, maxPower);
		Writer.writeFloat(buffer, avgHeartRate);
		Writer.writeFloat(buffer, maxHeartRate);
		return true;
	}

	public void writeJsonObject(int fileTag, PrintStream out, DecimalFormat format) {
		out.append("{");
		writeJson(fileTag, out, format);
		out.append("}");
	}

	public void writeMaxSpeedXml(PrintStream out) {
	}

	public boolean readBinary(SizedPacketBuffer buffer) {
		time = Reader.readFloat(buffer);
		distance = Reader.readFloat(buffer);
		calories = Reader.readFloat(buffer);
		avgPower = Reader.readFloat(buffer);
		maxPower = Reader.readFloat(buffer);
		avgHeartRate = Reader.readFloat(buffer);
		maxHeartRate = Reader.readFloat(buffer);
		return true;
	}

	public void writeCadenceXml(PrintStream out) {
	}
}
