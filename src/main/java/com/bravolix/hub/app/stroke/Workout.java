/*
 * Holds one recorded workout: descriptive metadata, a summary, a list of splits of trackpoints,
 * force profiles chosen by summary type, and laps. It converts the workout to and from a
 * length-sized binary buffer and JSON, and writes it as TCX XML. The runtime type of the summary
 * picks the split factory and which force profiles exist. The same if/else-if chain over summary
 * types is repeated in the constructor, serializedSize, writeBinary, readBinary, writeJson and
 * readJson, so the profiles one method writes are the ones the others expect. toBytes sizes its
 * array with serializedSize before writeBinary fills it, so those two must list the same fields in
 * the same order.
 */
package com.bravolix.hub.app.stroke;

import android.content.Context;
import android.text.TextUtils;

import com.bravolix.hub.R;
import com.bravolix.hub.app.AccountStatus;
import com.bravolix.hub.app.AngleForceProfile;
import com.bravolix.hub.app.AngleForceProfile2;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.SessionRecorder;
import com.bravolix.hub.app.StrLenProfile;
import com.bravolix.hub.device.DeviceAddress;
import com.bravolix.hub.device.DeviceType;
import com.bravolix.hub.device.DeviceTypes;
import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.MiscUtils;
import com.bravolix.hub.util.PacketBuffer;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workout<TStroke extends Trackpoint> {
    public long rowId = -1;
    public int dataVersion = 0;
    public long createdTime = -1;
    public String name = "";
    public DeviceAddress device = null;
    public int deviceTypeMode = AppUtils.DeviceModes.deviceType;
    public int firmwareVersion = 0;
    public String userAgentType = "";
    public String userAgentName = "";
    public String userAgentSerialNumber = "";
    public String application = "";
    public int appVersion = 0;
    public AccountStatus account = null;
    public long utcTime = 0;
    public String date = "";
    public boolean uploadedToStrava = false;
    public boolean uploadedToTrainingPeaks = false;
    public String description = "";
    public WorkoutSummary summary;
    /**
     * Splits in recording order; writeJson, writeBinary and writeTcx walk them in this order.
     */
    public ArrayList<SegmentList<TStroke>> splits;
    /**
     * Split returned by the latest addSplit, or the first split after reading JSON or binary data;
     * null after clear().
     */
    public SegmentList<TStroke> currentSplit;
    /**
     * Builds new splits: the extended factory when the summary is a PowerSummary, the base factory
     * otherwise.
     */
    protected SampleFactory2<TStroke> splitFactory;
    public AngleForceProfile forceAngleAverages;
    public AngleForceProfile2 forcePolarForward;
    public AngleForceProfile2 forcePolarBackward;
    public StrLenProfile forceStrokeLeft;
    public StrLenProfile forceStrokeRight;
    public ArrayList<Lap> laps;
    public TimeZone timeZone;


    public Workout(WorkoutSummary summary) {
        this.summary = summary;
        this.splits = new ArrayList<SegmentList<TStroke>>();
        this.currentSplit = null;
        // The split factory and the profiles below follow the summary's runtime type, and a later
        // summary replaced by readBinary does not change the factory.
        this.splitFactory = (this.summary instanceof PowerSummary) ? new SampleFactory2.ExtendedFactory<TStroke>() : new SampleFactory2.BaseFactory<TStroke>();
        // create analytical data depending on the type of workout
        if (this.summary instanceof RowStats)
            this.forceAngleAverages = new AngleForceProfile(0, 150);
        else if (this.summary instanceof DistanceSummary || this.summary instanceof RepSummary)
            this.forceStrokeLeft = new StrLenProfile(0, 2.5f);
        else if (this.summary instanceof PowerSummary || this.summary instanceof BalanceStats) {
            this.forceStrokeLeft = new StrLenProfile(0, 2.5f);
            this.forceStrokeRight = new StrLenProfile(0, 2.5f);
        } else if (this.summary instanceof ForceMetrics) {
            this.forcePolarForward = new AngleForceProfile2();
            this.forcePolarBackward = new AngleForceProfile2();
        }
        this.laps = new ArrayList<Lap>();
        // setUtcTime formats with this zone, so set it before calling it; TCX times are always
        // UTC.
        this.timeZone = TimeZone.getDefault();
    }


    /**
     * Counts the bytes writeBinary emits, summing fixed widths and encoded string sizes in the
     * same order as the writes. The fixed terms are: 4 for dataVersion, 4 for the device number, 4
     * for deviceTypeMode, 4 for firmwareVersion, 4 for appVersion, 8 for utcTime, and the trailing
     * 4 + 4 for the split count and lap count. A missing device or account is counted as an empty
     * string, matching what writeBinary writes.
     */
    public int serializedSize(int version) {
        int size =
                4 + Writer.utf8Size(this.name) +
                        Writer.utf8Size(this.device != null ? this.device.type.name : "") + 4 +
                        4 + 4 +
                        Writer.utf8Size(this.userAgentType) +
                        Writer.utf8Size(this.userAgentName) +
                        Writer.utf8Size(this.userAgentSerialNumber) +
                        Writer.utf8Size(this.application) + 4 +
                        Writer.utf8Size(this.account != null ? this.account.account.getTypeEmail() : "") +
                        8 +
                        Writer.utf8Size(this.date) +
                        Writer.utf8Size(this.description) +
                        4 + 4 +
                        summary.byteSize(version);
        int count = this.splits.size();
        for (int i = 0; i < count; i++)
            size += this.splits.get(i).byteSize(version);
        // Same branch order as the constructor, so only the profiles that exist are measured.
        if (this.summary instanceof RowStats)
            size += this.forceAngleAverages.byteSize(version);
        else if (this.summary instanceof DistanceSummary || this.summary instanceof RepSummary)
            size += this.forceStrokeLeft.getSerializedSize(version);
        else if (this.summary instanceof PowerSummary || this.summary instanceof BalanceStats) {
            size += this.forceStrokeLeft.getSerializedSize(version);
            size += this.forceStrokeRight.getSerializedSize(version);
        } else if (this.summary instanceof ForceMetrics) {
            size += this.forcePolarForward.getSerializedSize(version);
            size += this.forcePolarBackward.getSerializedSize(version);
        }
        int count2 = this.laps.size();
        // Every lap is counted at the first lap's record size, so laps must share one fixed record
        // size for the total to match the bytes written; with no laps nothing is added.
        if (count2 > 0)
            size += count2 * this.laps.get(0).recordSize(version);
        return size;
    }

    /**
     * Builds "<device full name> <workout label>", adding " - <name>" only when the name is
     * non-empty.
     */
    public String getDisplayName(Context context) {
        String name =
                AppUtils.DeviceModes.getDeviceFullName(context, this.deviceTypeMode) +
                        " " + context.getString(R.string.workout);
        if (!TextUtils.isEmpty(this.name))
            name += " - " + this.name;
        return name;
    }

    /**
     * Stores the instant and derives the date text from it in timeZone. The pattern carries
     * milliseconds and a numeric zone offset such as +0100, so the text can be parsed back to the
     * same instant.
     */
    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
        GregorianCalendar date = new GregorianCalendar();
        date.setTimeInMillis(this.utcTime);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        df.setTimeZone(this.timeZone);
        this.date = df.format(date.getTime());
    }

    /**
     * Closes the Track and Lap elements; writeTcx calls this before each new lap is opened and
     * once after the last trackpoint.
     */
    public void writeLapEnd(PrintStream ps) {
        ps.append("</Track></Lap>");
    }

    /**
     * Starts a lap whose start time is taken back from the stroke: its timestamp in milliseconds
     * minus its startTime in seconds. For example, timestamp 1000000 and startTime 12.3456 give
     * round(12345.6) = 12346, so the lap starts at 987654 ms. That value is formatted in UTC with
     * a literal Z.
     */
    public void writeTrackPointTime(PrintStream ps, Lap lap, Trackpoint stroke) {
        GregorianCalendar startTime = new GregorianCalendar();
        startTime.setTimeInMillis(stroke.timestamp - Math.round(stroke.startTime * 1000));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        lap.writeLapXml(ps, df.format(startTime.getTime()));
    }

    /**
     * Emits the workout as one JSON object by direct appends. Keys and order mirror readJson, so a
     * renamed key here must change there too.
     */
    public void writeJson(PrintStream stream, File file) {
        stream.append("{");
        stream.append("\"dataVersion\":");
        stream.append(String.valueOf(this.dataVersion));
        stream.append(",\"name\":\"");
        stream.append(String.valueOf(this.name));
        stream.append("\",\"deviceType\":\"");
        stream.append(this.device != null ? this.device.type.name : "");
        stream.append("\",\"deviceTypeMode\":");
        stream.append(String.valueOf(this.deviceTypeMode));
        stream.append(",\"serialNumber\":");
        stream.append(String.valueOf(this.device != null ? this.device.number : 0));
        stream.append(",\"firmwareVersion\":");
        stream.append(String.valueOf(this.firmwareVersion));
        stream.append(",\"userAgent\":{");
        stream.append("\"type\":\"");
        stream.append(this.userAgentType);
        stream.append("\",\"name\":\"");
        stream.append(this.userAgentName);
        stream.append("\",\"serialNumber\":\"");
        stream.append(this.userAgentSerialNumber);
        stream.append("\",\"application\":\"");
        stream.append(this.application);
        stream.append("\",\"appVersion\":");
        stream.append(String.valueOf(this.appVersion));
        stream.append("},\"account\":\"");
        stream.append(this.account != null ? this.account.account.getTypeEmail() : "");
        stream.append("\",\"UTC\":");
        stream.append(String.valueOf(this.utcTime));
        stream.append(",\"date\":\"");
        stream.append(this.date);
        stream.append("\",\"uploaded_to\":[");
        // first tracks whether a comma is needed; with both flags set the array becomes
        // ["Strava","Training Peaks"], and with neither it is [].
        boolean first = true;
        if (this.uploadedToStrava) {
            first = false;
            stream.append("\"Strava\"");
        }
        if (this.uploadedToTrainingPeaks) {
            if (!first)
                stream.append(",");
            stream.append("\"Training Peaks\"");
        }
        stream.append("],\"description\":\"");
        // escape the free text, without the surrounding quotes added by quote()
        String quotedDescription = JSONObject.quote(this.description);
        // quote() returns the escaped text wrapped in quotes, and the range 1 to length-1 drops
        // only those two outer quotes. For example, the text He said "hi" is written as He said
        // \"hi\".
        stream.append(quotedDescription, 1, quotedDescription.length() - 1);
        stream.append("\",\"summary\":");
        this.summary.writeJson(this.dataVersion, stream, SessionRecorder.decimalFormat);

        stream.append(",\"splits\":");
        stream.append("[");
        // When a file is given, its bytes are copied verbatim between the brackets, so it must
        // already hold the comma-separated split entries. The in-memory splits are written only if
        // the file could not be read.
        boolean internalStrokesMode = true;
        if (file != null) {
            try {
                InputStream is = new FileInputStream(file);
                byte buffer[] = new byte[1024];
                int read;
                while ((read = is.read(buffer)) > 0)
                    stream.write(buffer, 0, read);
                is.close();
                internalStrokesMode = false;
            } catch (Exception ex) {
                // fall back to the splits held in memory
            }
        }
        if (internalStrokesMode) {
            int nsplits = this.splits.size();
            // Splits are comma-separated by writing the first one before the loop; no splits gives
            // an empty array.
            if (nsplits > 0) {
                this.splits.get(0).writeTo(this.dataVersion, stream, SessionRecorder.decimalFormat);
                for (int s = 1; s < nsplits; s++) {
                    stream.append(", ");
                    this.splits.get(s).writeTo(this.dataVersion, stream, SessionRecorder.decimalFormat);
                }
            }
        }
        stream.append("]");
        // Profile keys differ per summary branch; readJson looks up exactly these names.
        if (this.summary instanceof RowStats) {
            stream.append(",\"force_angle_signal_averages\":");
            this.forceAngleAverages.writeJson(this.dataVersion, stream, SessionRecorder.decimalFormat);
        } else if (this.summary instanceof DistanceSummary || this.summary instanceof RepSummary) {
            stream.append(",\"force_stroke_length_signal_averages\":");
            this.forceStrokeLeft.writeJson(this.dataVersion, stream, SessionRecorder.decimalFormat);
        } else if (this.summary instanceof PowerSummary || this.summary instanceof BalanceStats) {
            stream.append(",\"force_stroke_length_signal_averages_left\":");
            this.forceStrokeLeft.writeJson(this.dataVersion, stream, SessionRecorder.decimalFormat);
            stream.append(",\"force_stroke_length_signal_averages_right\":");
            this.forceStrokeRight.writeJson(this.dataVersion, stream, SessionRecorder.decimalFormat);
        } else if (this.summary instanceof ForceMetrics) {
            stream.append(",\"force_polar_signal_averages_forward\":");
            this.forcePolarForward.writeJson(this.dataVersion, stream, SessionRecorder.decimalFormat);
            stream.append(",\"force_polar_signal_averages_backward\":");
            this.forcePolarBackward.writeJson(this.dataVersion, stream, SessionRecorder.decimalFormat);
        }
        stream.append(",\"strava_laps\":[");
        int l, count = this.laps.size();
        // Laps are joined the same way as splits, and an empty list gives "strava_laps":[].
        if (count > 0) {
            this.laps.get(0).writeJsonObject(this.dataVersion, stream, SessionRecorder.decimalFormat);
            for (l = 1; l < count; l++) {
                stream.append(", ");
                this.laps.get(l).writeJsonObject(this.dataVersion, stream, SessionRecorder.decimalFormat);
            }
        }
        stream.append("]}");
    }

    /**
     * Rebuilds the workout from an object written by writeJson, throwing JSONException when a
     * required key is missing or has the wrong type. Splits and laps are appended to the existing
     * lists, so an object that already holds data keeps it ahead of the parsed entries.
     */
    public void readJson(JSONObject json
    ) throws JSONException {
        this.dataVersion = json.getInt("dataVersion");
        this.name = json.getString("name");
        String deviceTypeName = json.getString("deviceType");
        this.deviceTypeMode = json.getInt("deviceTypeMode");
        int deviceNumber = json.getInt("serialNumber");
        DeviceType deviceType = DeviceTypes.findByName(deviceTypeName);
        // An unknown device type name leaves device null, so the serial number is then dropped.
        this.device = deviceType != null ? new DeviceAddress(deviceType, deviceNumber) : null;
        this.firmwareVersion = json.getInt("firmwareVersion");
        JSONObject jsonAgent = json.getJSONObject("userAgent");
        this.userAgentType = jsonAgent.getString("type");
        this.userAgentName = jsonAgent.getString("name");
        this.userAgentSerialNumber = jsonAgent.getString("serialNumber");
        this.application = jsonAgent.getString("application");
        this.appVersion = jsonAgent.getInt("appVersion");
        String accountName = json.getString("account");
        // An account object is always created, even when the stored name is empty.
        this.account = new AccountStatus(new Account2(accountName, "", (byte) 5));
        this.utcTime = json.getLong("UTC");
        this.date = json.getString("date");
        JSONArray okSites = json.getJSONArray("uploaded_to");
        int countSites = okSites.length();
        // Unrecognised site names are ignored, and flags already set stay set.
        for (int i = 0; i < countSites; i++) {
            String siteName = okSites.getString(i);
            if (siteName.equals("Strava"))
                this.uploadedToStrava = true;
            else if (siteName.equals("Training Peaks"))
                this.uploadedToTrainingPeaks = true;

        }
        this.description = json.getString("description");

        // The summary is replaced by one built from deviceTypeMode, so the branches below follow
        // the stored mode rather than the summary passed to the constructor.
        this.summary = AppUtils.DeviceModes.createDeviceState(this.deviceTypeMode);
        JSONObject summaryObject = json.getJSONObject("summary");
        this.summary.readFields(this.dataVersion, summaryObject);
        JSONArray splits = json.getJSONArray("splits");
        int nsplits = splits.length();
        // factory builds the individual samples for the device mode and is passed into each
        // split's reader.
        this.splits.ensureCapacity(nsplits);
        SampleFactory factory = AppUtils.DeviceModes.createDeviceMessage(this.deviceTypeMode);
        // With a PowerSummary each split is stored as a JSON object read through a StrokeSet; for
        // other summaries each split is a JSON array. Data versions below 4 are rejected for power
        // workouts before any split is read.
        if (this.summary instanceof PowerSummary) {
            this.splitFactory = new SampleFactory2.ExtendedFactory<TStroke>();
            if (this.dataVersion < 4)
                throw new JSONException("Obsolete kayak JSON file! File data version < DATAVER_STR_VALID_T_END");
            for (int s = 0; s < nsplits; s++) {
                StrokeSet obj = (StrokeSet) this.splitFactory.create();
                JSONObject jsonStroke = splits.getJSONObject(s);
                obj.readJson(this.dataVersion, jsonStroke, factory);
                this.splits.add((SegmentList<TStroke>) obj);
            }
        } else {
            this.splitFactory = new SampleFactory2.BaseFactory<TStroke>();
            for (int s = 0; s < nsplits; s++) {
                SegmentList<TStroke> obj = this.splitFactory.create();
                JSONArray jsonSplit = splits.getJSONArray(s);
                obj.readJson(this.dataVersion, jsonSplit, factory);
                this.splits.add(obj);
            }
        }
        // With no splits, currentSplit keeps its previous value.
        if (this.splits.size() > 0)
            this.currentSplit = this.splits.get(0);

        // All profiles are reset so that only the ones for the new summary type are non-null,
        // matching the constructor's rule.
        this.forceAngleAverages = null;
        this.forceStrokeLeft = this.forceStrokeRight = null;
        this.forcePolarForward = this.forcePolarBackward = null;
        if (this.summary instanceof RowStats) {
            this.forceAngleAverages = new AngleForceProfile(0, 150);
            this.forceAngleAverages.readJson(this.dataVersion, json.getJSONObject("force_angle_signal_averages"));

        } else if (this.summary instanceof DistanceSummary || this.summary instanceof RepSummary) {
            this.forceStrokeLeft = new StrLenProfile(0, 2.5f);
            this.forceStrokeLeft.readJson(this.dataVersion, json.getJSONObject("force_stroke_length_signal_averages"));
        } else if (this.summary instanceof PowerSummary || this.summary instanceof BalanceStats) {
            this.forceStrokeLeft = new StrLenProfile(0, 2.5f);
            this.forceStrokeRight = new StrLenProfile(0, 2.5f);
            this.forceStrokeLeft.readJson(this.dataVersion, json.getJSONObject("force_stroke_length_signal_averages_left"));
            this.forceStrokeRight.readJson(this.dataVersion, json.getJSONObject("force_stroke_length_signal_averages_right"));

        } else if (this.summary instanceof ForceMetrics) {
            this.forcePolarForward = new AngleForceProfile2();
            this.forcePolarBackward = new AngleForceProfile2();
            this.forcePolarForward.readJson(this.dataVersion, json.getJSONObject("force_polar_signal_averages_forward"));
            this.forcePolarBackward.readJson(this.dataVersion, json.getJSONObject("force_polar_signal_averages_backward"));
        }
        // Each lap object is built for the device mode before its fields are read.
        JSONArray laps = json.getJSONArray("strava_laps");
        int l, count = laps.length();
        this.laps.ensureCapacity(count);
        for (l = 0; l < count; l++) {
            Lap lap = AppUtils.DeviceModes.createDeviceFormat(this.deviceTypeMode);
            JSONObject jsonLap = laps.getJSONObject(l);
            lap.readJson(this.dataVersion, jsonLap);
            this.laps.add(lap);
        }
    }

    /**
     * True with no splits, or with exactly one split that is itself empty; two empty splits count
     * as not empty.
     */
    public boolean isEmpty() {
        return this.splits.size() == 0
                ||
                this.splits.size() == 1 &&
                        this.splits.get(0).isEmpty();
    }

    /**
     * Writes the fields in the order serializedSize counts and readBinary reads them. Counts are
     * written before the splits and before the laps so the reader knows how many entries follow.
     */
    public boolean writeBinary(SizedPacketBuffer buffer) {

        Writer.writeUnsignedInt((PacketBuffer) buffer, (long) dataVersion);
        Writer.writeString(buffer, this.name);
        Writer.writeString(buffer, this.device != null ? this.device.type.name : "");
        Writer.writeUnsignedInt(buffer, this.device != null ? this.device.number : 0L);
        Writer.writeUnsignedInt((PacketBuffer) buffer, (long) this.deviceTypeMode);
        Writer.writeUnsignedInt((PacketBuffer) buffer, (long) this.firmwareVersion);

        Writer.writeString(buffer, this.userAgentType);
        Writer.writeString(buffer, this.userAgentName);
        Writer.writeString(buffer, this.userAgentSerialNumber);
        Writer.writeString(buffer, this.application);
        Writer.writeUnsignedInt((PacketBuffer) buffer, (long) appVersion);
        // The account is written as a string that readBinary reads but does not store.
        Writer.writeString(buffer, this.account != null ? this.account.account.getTypeEmail() : "");

        Writer.writeUnsignedLong(buffer, utcTime);
        Writer.writeString(buffer, this.date);
        Writer.writeString(buffer, this.description);

        // The summary is written without a type tag, because readBinary rebuilds it from
        // deviceTypeMode written earlier.
        this.summary.writeTo(buffer);
        // splits

        int nsplits = this.splits.size();
        Writer.writeUnsignedInt((PacketBuffer) buffer, (long) nsplits);
        for (int s = 0; s < nsplits; s++)
            this.splits.get(s).writeBinary(buffer);
        // graphics data
        if (this.summary instanceof RowStats)
            this.forceAngleAverages.write(buffer);
        else if (this.summary instanceof DistanceSummary || this.summary instanceof RepSummary)
            this.forceStrokeLeft.writeBinary(buffer);
        else if (this.summary instanceof PowerSummary || this.summary instanceof BalanceStats) {
            this.forceStrokeLeft.writeBinary(buffer);
            this.forceStrokeRight.writeBinary(buffer);
        } else if (this.summary instanceof ForceMetrics) {
            this.forcePolarForward.writeBinary(buffer);
            this.forcePolarBackward.writeBinary(buffer);
        }
        // laps
        int l, count = this.laps.size();
        Writer.writeUnsignedInt((PacketBuffer) buffer, (long) count);
        for (l = 0; l < count; l++)
            this.laps.get(l).writeBinary(buffer);
        return true;
    }

    /**
     * Builds "<type key>_<account>_<yyyyMMdd_HHmmss>", falling back to the localized anonymous
     * label when there is no account email. The chosen name is passed through sanitizeFileName.
     */
    public String getFileName(Context context) {
        String endLabel = AppUtils.DeviceModes.getDeviceTypeKey(this.deviceTypeMode);
        String accountName = this.account != null ? this.account.account.getTypeEmail() : "";
        endLabel += "_" +
                MiscUtils.sanitizeFileName(TextUtils.isEmpty(accountName) ? context.getResources().getString(R.string.Anonymous) : accountName) +
                "_" + MiscUtils.formatDate(this.utcTime, "yyyyMMdd_HHmmss");
        return endLabel;
    }

    /**
     * Creates a new split and makes it the current one.
     */
    public void startNewSplit() {
        addSplit();
    }

    /**
     * Writes a TCX document: the Id is utcTime formatted in UTC, and the first lap opens from the
     * first stroke. Each later rest stroke closes the current lap and opens the next one. At least
     * one split whose first entry exists, and one lap for the start plus one per later rest
     * stroke, are needed, or the get calls throw IndexOutOfBoundsException.
     */
    public void writeTcx(PrintStream ps, File originalFile) {
        GregorianCalendar startTime = new GregorianCalendar();
        startTime.setTimeInMillis(this.utcTime);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String activityId = df.format(startTime.getTime());
        ps.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
        ps.append("<TrainingCenterDatabase ");
        ps.append("xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" ");
        ps.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        ps.append("xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">");
        ps.append("<Activities><Activity Sport=\"Other\"><Id>");
        ps.append(activityId);
        ps.append("</Id>");

        writeTrackPointTime(ps, this.laps.get(0), this.splits.get(0).items.get(0));
        int s, nsplits = this.splits.size(), lapIndex;
        for (s = 0, lapIndex = 0; s < nsplits; s++) {
            SegmentList<TStroke> split = this.splits.get(s);
            int st, nstrokes = split.items.size();
            for (st = 0; st < nstrokes; st++) {
                Trackpoint point = split.items.get(st);
                // The very first stroke already opened lap 0 above, so a rest flag on it must not
                // start a second lap.
                if (point.restStroke &&
                        !(s == 0 && st == 0)) {
                    writeLapEnd(ps);
                    writeTrackPointTime(ps, this.laps.get(++lapIndex), point);
                }
                // Each trackpoint is written inside the current lap, including the rest stroke
                // that opened it.
                point.writeXml(ps, this.timeZone);
            }
        }
        writeLapEnd(ps);
        // Notes go after the last lap inside Activity, HTML-encoded so free text cannot break the
        // XML.
        if (!TextUtils.isEmpty(this.description)) {
            ps.append("<Notes>");
            ps.append(TextUtils.htmlEncode(this.description));
            ps.append("</Notes>");
        }
        ps.append("</Activity></Activities></TrainingCenterDatabase>");
    }

    /**
     * Reads the layout writeBinary produces, field by field in the same order, so any change to
     * one must be made in the other. The version check uses the summary held before reading, which
     * is the one from the constructor.
     */
    public boolean readBinary(SizedPacketBuffer buffer) throws Exception {
        this.dataVersion = (int) Reader.readUnsignedInt(buffer);
        if (this.dataVersion < 4 &&
                this.summary instanceof PowerSummary)
            throw new Exception("Obsolete kayak JSON file! File data version < DATAVER_STR_VALID_T_END");

        // The version is stored on the buffer before the remaining fields are read.
        buffer.tag = this.dataVersion;
        this.name = Reader.readString(buffer);
        String deviceTypeName = Reader.readString(buffer);
        int deviceNumber = (int) Reader.readUnsignedInt(buffer);
        DeviceType deviceType = DeviceTypes.findByName(deviceTypeName);
        this.device = deviceType != null ? new DeviceAddress(deviceType, deviceNumber) : null;

        this.deviceTypeMode = (int) Reader.readUnsignedInt(buffer);
        this.firmwareVersion = (int) Reader.readUnsignedInt(buffer);

        this.userAgentType = Reader.readString(buffer);
        this.userAgentName = Reader.readString(buffer);
        this.userAgentSerialNumber = Reader.readString(buffer);
        this.application = Reader.readString(buffer);
        this.appVersion = (int) Reader.readUnsignedInt(buffer);
        // The account string is read only to advance past it; the account field is not changed.
        Reader.readString(buffer);

        this.utcTime = Reader.readUnsignedLong(buffer);
        this.date = Reader.readString(buffer);
        this.description = Reader.readString(buffer);

        this.summary = AppUtils.DeviceModes.createDeviceState(this.deviceTypeMode);
        this.summary.readFrom(buffer);

        int nsplits = (int) Reader.readUnsignedInt(buffer);
        this.splits.ensureCapacity(nsplits);
        SampleFactory factory = AppUtils.DeviceModes.createDeviceMessage(this.deviceTypeMode);
        // Splits come from the factory chosen in the constructor, and each split uses factory to
        // build its samples.
        for (int s = 0; s < nsplits; s++) {
            SegmentList<TStroke> obj = this.splitFactory.create();
            obj.readBinary(buffer, factory);
            this.splits.add(obj);
        }
        if (this.splits.size() > 0)
            this.currentSplit = this.splits.get(0);

        // Profiles are read into the objects the constructor created, chosen by the newly read
        // summary's type.
        if (this.summary instanceof RowStats)
            this.forceAngleAverages.read(buffer);
        else if (this.summary instanceof DistanceSummary || this.summary instanceof RepSummary)
            this.forceStrokeLeft.readBinary(buffer);
        else if (this.summary instanceof PowerSummary || this.summary instanceof BalanceStats) {
            this.forceStrokeLeft.readBinary(buffer);
            this.forceStrokeRight.readBinary(buffer);
        } else if (this.summary instanceof ForceMetrics) {
            this.forcePolarForward.readBinary(buffer);
            this.forcePolarBackward.readBinary(buffer);
        }
        int l, count = (int) Reader.readUnsignedInt(buffer);
        // Laps are cleared before reading, so the result holds only the stored laps.
        this.laps.clear();
        this.laps.ensureCapacity(count);
        for (l = 0; l < count; l++) {
            Lap lap = AppUtils.DeviceModes.createDeviceFormat(this.deviceTypeMode);
            lap.readBinary(buffer);
            this.laps.add(lap);
        }
        return true;
    }

    /**
     * The new split becomes current and is appended at the end of splits.
     */
    public void addSplit() {
        this.currentSplit = this.splitFactory.create();
        this.splits.add(this.currentSplit);
    }

    /**
     * Converts summary.time from seconds to milliseconds, rounding up: 0.25 gives 250, and 0.2501
     * gives 251.
     */
    public long getSampleIntervalMillis() {
        return (long) Math.ceil(summary.time * 1000);
    }

    /**
     * Drops splits, laps and the current split, but keeps metadata, summary and force profiles.
     */
    public void clear() {
        currentSplit = null;
        splits.clear();
        laps.clear();
    }

    /**
     * Serializes into an array sized exactly by serializedSize. The result is null when
     * writeBinary reports failure.
     */
    public byte[] toBytes() {
        int size = serializedSize(dataVersion);
        byte[] data = null;
        if (size > 0) {
            data = new byte[size];
            if (!writeBinary(new SizedPacketBuffer(dataVersion, data)))
                data = null;
        }
        return data;
    }
}
