/*
 * Rowing trackpoint holding per-stroke distance, speed, angles, force, timing, pace and an
 * optional GPS position, along with an AngleTrack signal. Every serializer writes or reads its
 * fields after the superclass's fields and writes the signal last. Protocol 2 adds the position,
 * and protocol 3 adds stroke timing and angle details. JSON readers and writers use the protocol
 * argument, while the binary ones use the buffer's tag. recordSize must follow the same protocol
 * rules for the binary size to match.
 */
package com.bravolix.hub.app.stroke;

import android.location.Location;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.GeoPoint;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Sample value with distance, speed, angle, force and signal samples.</p>
 *
 */
public class RowingSample extends Trackpoint {
    /** sampled handle-force signal */
    public AngleTrack signal;
    /** active stroke time */
    public float tActive;
    /** passive stroke time */
    public float tPassive;
    public float distance;
    public float speed;
    /** force peak */
    public float frcPeak;
    /** stroke angle */
    public float angle;
    /** stroke slip angle */
    public float slip;
    /** stroke wash angle */
    public float wash;
    /** force peak angle */
    public float frcPeakAngle;

    public float strokeRate;
    public float pace500;
    public float pace2k;

    /**
     * Null until it is set from a location or read from a record. A null position is written as
     * JSON null or as a binary placeholder.
     */
    public GeoPoint position;

    /** ctor */
    public RowingSample() {
        signal = new AngleTrack();
        tActive=0; tPassive=0;
        distance=0; speed=0; frcPeak=0; angle=0; slip=0; wash=0; frcPeakAngle=0;
        strokeRate=0; pace500=0; pace2k=0;
        position = null;
    }

    /**
     * Maps channel IDs to fields, for example 1200 to stroke rate and 1303 to pace500. Unknown
     * channels fall through to the superclass.
     */
    @Override public float getValue(int channel) {
        switch (channel) {
            case 1001: return distance;
            case 1002: return speed;
            case 1100: return angle;
            case 1200: return strokeRate;
            case 1015: return frcPeak;
            case 1018: return tActive;
            case 1019: return tPassive;
            case 1104: return slip;
            case 1105: return wash;
            case 1106: return frcPeakAngle;
            case 1303: return pace500;
            case 1305: return pace2k;
            default: break;
        }
        return super.getValue(channel);
    }

    /**
     * Fields follow those written by the superclass, and each starts with a comma. readJson
     * expects exactly the keys written here for the same protocol, and getDouble throws if one is
     * missing.
     */
    @Override public void writeJson(int protocol, PrintStream os, DecimalFormat df) {
        super.writeJson(protocol, os, df);
        os.append(",\"dist\":").append(String.valueOf(distance));
        os.append(",\"spd\":").append(String.valueOf(speed));
        os.append(",\"ang\":").append(String.valueOf(angle));
        os.append(",\"srate\":").append(String.valueOf(strokeRate));
        os.append(",\"pace500\":").append(String.valueOf(pace500));
        os.append(",\"pace2k\":").append(String.valueOf(pace2k));
        if (protocol >= 2) {
            os.append(",\"gps_pos\":");
            if (position != null)
                position.writeJson(os, df);
            else
                os.append("null");
        }
        if (protocol >= 3) {
            os.append(",\"t_act\":").append(String.valueOf(tActive));
            os.append(",\"t_pas\":").append(String.valueOf(tPassive));
            os.append(",\"frc_peak\":").append(String.valueOf(frcPeak));
            os.append(",\"slip\":").append(String.valueOf(slip));
            os.append(",\"wash\":").append(String.valueOf(wash));
            os.append(",\"frc_pk_ang\":").append(String.valueOf(frcPeakAngle));
        }
        os.append(",\"signal\":");
        signal.writeTo(protocol, os, df);
    }

    @Override public void readJson(int protocol, JSONObject obj) throws JSONException {
        super.readJson(protocol, obj);
        distance = (float)obj.getDouble("dist");
        speed = (float)obj.getDouble("spd");
        angle = (float)obj.getDouble("ang");
        strokeRate = (float)obj.getDouble("srate");
        pace500 = (float)obj.getDouble("pace500");
        pace2k = (float)obj.getDouble("pace2k");
        if (protocol >= 2) {
            // When gps_pos is null or absent, the existing position is left untouched rather than
            // cleared.
            if (!obj.isNull("gps_pos")) {
                JSONObject posObj = obj.getJSONObject("gps_pos");
                if (posObj != null) {
                    position = new GeoPoint();
                    position.readJson(posObj);
                }
            }
        }
        if (protocol >= 3) {
            tActive = (float) obj.getDouble("t_act");
            tPassive = (float) obj.getDouble("t_pas");
            frcPeak = (float) obj.getDouble("frc_peak");
            slip = (float) obj.getDouble("slip");
            wash = (float) obj.getDouble("wash");
            frcPeakAngle = (float) obj.getDouble("frc_pk_ang");
        }
        signal.readJson(protocol, obj.getJSONObject("signal"));
    }

    /**
     * Pack GPS location into trackpoint.
     *
     * @param location location object with latitude and longitude
     */
    public void setPosition(final Location location) {
        // Keeps only latitude and longitude. A null location clears the position.
        position = (location != null) ? new GeoPoint(location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * Writes a Position element only when a position is known, and writes nothing otherwise.
     */
    @Override public void writeTimeExtraXml(PrintStream os) {
        if (position != null) {
            os.append("<Position><LatitudeDegrees>").append(String.valueOf(position.lat));
            os.append("</LatitudeDegrees><LongitudeDegrees>").append(String.valueOf(position.lng));
            os.append("</LongitudeDegrees></Position>");
        }
    }

    /**
     * The buffer's tag acts as the protocol version here. The write order must match readBinary
     * exactly. An unknown position still writes a placeholder, so a protocol-2 record always has a
     * position block.
     */
    @Override public boolean writeBinary(SizedPacketBuffer oss) {
        super.writeBinary(oss);
        BinaryCodec.Writer.writeFloat(oss, distance); //0
        BinaryCodec.Writer.writeFloat(oss, speed); //+4
        BinaryCodec.Writer.writeFloat(oss, angle); //+8
        BinaryCodec.Writer.writeFloat(oss, strokeRate); //+12
        BinaryCodec.Writer.writeFloat(oss, pace500); //+16
        BinaryCodec.Writer.writeFloat(oss, pace2k); //+20
        if (oss.tag >= 2) {
            if (position != null)
                position.write(oss); //+24
            else
                GeoPoint.writePlaceholder(oss); //+24
        }
        if (oss.tag >= 3) {
            BinaryCodec.Writer.writeFloat(oss, tActive);
            BinaryCodec.Writer.writeFloat(oss, tPassive);
            BinaryCodec.Writer.writeFloat(oss, frcPeak);
            BinaryCodec.Writer.writeFloat(oss, slip);
            BinaryCodec.Writer.writeFloat(oss, wash);
            BinaryCodec.Writer.writeFloat(oss, frcPeakAngle);
        }
        signal.writeBinary(oss);
        return true;
    }

    @Override public int recordSize(int protocol) {
        // The 24 bytes cover the six base floats, and protocol 3 adds 24 more for six further
        // floats. The signal contributes its own protocol-dependent size.
        int size = (super.recordSize(protocol) + 24 + signal.byteSize(protocol));
        if (protocol >= 2)
            size += GeoPoint.protocolVersion();
        if (protocol >= 3)
            size += 24;
        return size;
    }

    @Override public void writeHeartRateXml(PrintStream os) {
        // Stroke rate is rounded for the Cadence element, so 27.6 becomes 28.
        os.append("<Cadence>").append(String.valueOf(Math.round(strokeRate))).append("</Cadence>");
    }

    @Override public boolean readBinary(SizedPacketBuffer iss) {
        super.readBinary(iss);
        distance = BinaryCodec.Reader.readFloat(iss); //0
        speed = BinaryCodec.Reader.readFloat(iss); //+4
        angle = BinaryCodec.Reader.readFloat(iss); //+8
        strokeRate = BinaryCodec.Reader.readFloat(iss); //+12
        pace500 = BinaryCodec.Reader.readFloat(iss); //+16
        pace2k = BinaryCodec.Reader.readFloat(iss); //+20
        if (iss.tag >= 2) {
            GeoPoint tmpPosition = new GeoPoint(); //+24
            // The position is replaced only when the read succeeds. On failure the previous value
            // stays.
            if (tmpPosition.read(iss))
                position = tmpPosition;
        }
        if (iss.tag >= 3) {
            tActive = BinaryCodec.Reader.readFloat(iss);
            tPassive = BinaryCodec.Reader.readFloat(iss);
            frcPeak = BinaryCodec.Reader.readFloat(iss);
            slip = BinaryCodec.Reader.readFloat(iss);
            wash = BinaryCodec.Reader.readFloat(iss);
            frcPeakAngle = BinaryCodec.Reader.readFloat(iss);
        }
        signal.readBinary(iss);
        return true;
    }

    /**
     * Exposes the AngleTrack, which ForceAngvelSeries.fromSamples casts back to AngleTrack.
     */
    @Override public SampleProcessor getSignal() { return signal; }

    @Override public void writeExtensionsXml(PrintStream os) {
        os.append("<Speed>").append(String.valueOf(speed)).append("</Speed>");
    }
}
