/*
 * Adds left and right stroke counts, forces, powers and stroke lengths, plus an average power
 * balance, to the base workout totals. Its serialisers do not call the parent's versions. Instead
 * they write the base fields they use themselves, leave out frcAvg and frcMax, and place pwrAvg
 * and pwrMax directly after cal. The JSON keys and the 22-float binary order therefore form a
 * layout of their own, which only this class's readFields and readFrom decode. getValue answers
 * the new ids and passes the rest to the base class, which returns -2 for unknown ids.
 */
package com.bravolix.hub.app.stroke;

import com.bravolix.hub.util.BinaryCodec;
import com.bravolix.hub.util.SizedPacketBuffer;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerSummary extends WorkoutSummary {
    /**
     * Left and right stroke counts, exposed through ids 2038 and 2039 and written under the keys
     * scnt_l and scnt_r.
     */
    public float scntLeft; public float scntRight;

    public float frcLeftAvg;
    public float frcLeftMax;
    public float pwrLeftAvg;
    public float pwrLeftMax;

    public float frcRightAvg;
    public float frcRightMax;
    public float pwrRightAvg;
    public float pwrRightMax;

    public float strLenLeftAvg;
    public float strLenLeftMax;
    public float strLenRightAvg;
    public float strLenRightMax;

    /**
     * A single balance figure with an average only, exposed through id 2024.
     */
    public float pwrBalAvg;

    @Override
    public float getValue(int n) {
        // Ids not listed, such as 2000 or 2018, are answered by WorkoutSummary.getValue. Ids 2010
        // and 2011 return frcAvg and frcMax, which no serialiser in this class fills.
        switch (n) {
            case 2012: return frcLeftAvg;
            case 2013: return frcLeftMax;
            case 2014: return frcRightAvg;
            case 2015: return frcRightMax;
            case 2020: return pwrLeftAvg;
            case 2021: return pwrLeftMax;
            case 2022: return pwrRightAvg;
            case 2023: return pwrRightMax;
            case 2024: return pwrBalAvg;

            case 2038: return scntLeft;
            case 2039: return scntRight;

            case 2104: return strLenLeftAvg;
            case 2105: return strLenLeftMax;
            case 2106: return strLenRightAvg;
            case 2107: return strLenRightMax;
        }
        return super.getValue(n);
    }

    @Override
    public void writeFields(int version, PrintStream out, DecimalFormat format) {
        // The first key has no leading comma because the parent's writeFields is not called. The
        // inherited writeJson supplies the surrounding braces.
        out.append("\"scnt\":").append(String.valueOf(scnt));
        out.append(",\"time\":").append(String.valueOf(time));

        out.append(",\"hr_avg\":").append(String.valueOf(hrAvg));
        out.append(",\"hr_max\":").append(String.valueOf(hrMax));

        out.append(",\"cal\":").append(String.valueOf(cal));

        // pwr_avg and pwr_max follow cal here, and there are no frc_avg or frc_max keys, so the
        // base JSON layout is not a prefix of this one.
        out.append(",\"pwr_avg\":").append(String.valueOf(pwrAvg));
        out.append(",\"pwr_max\":").append(String.valueOf(pwrMax));

        out.append(",\"scnt_l\":").append(String.valueOf(scntLeft));
        out.append(",\"scnt_r\":").append(String.valueOf(scntRight));

        out.append(",\"frc_l_avg\":").append(String.valueOf(frcLeftAvg));
        out.append(",\"frc_l_max\":").append(String.valueOf(frcLeftMax));
        out.append(",\"frc_r_avg\":").append(String.valueOf(frcRightAvg));
        out.append(",\"frc_r_max\":").append(String.valueOf(frcRightMax));

        out.append(",\"pwr_l_avg\":").append(String.valueOf(pwrLeftAvg));
        out.append(",\"pwr_l_max\":").append(String.valueOf(pwrLeftMax));
        out.append(",\"pwr_r_avg\":").append(String.valueOf(pwrRightAvg));
        out.append(",\"pwr_r_max\":").append(String.valueOf(pwrRightMax));

        out.append(",\"pwr_bal_avg\":").append(String.valueOf(pwrBalAvg));

        out.append(",\"str_len_l_avg\":").append(String.valueOf(strLenLeftAvg));
        out.append(",\"str_len_l_max\":").append(String.valueOf(strLenLeftMax));
        out.append(",\"str_len_r_avg\":").append(String.valueOf(strLenRightAvg));
        out.append(",\"str_len_r_max\":").append(String.valueOf(strLenRightMax));
    }

    @Override
    public void readFields(int version, JSONObject data) throws JSONException {
        // Reads exactly the keys writeFields writes. A missing key makes getDouble throw
        // JSONException, and frcAvg and frcMax keep whatever values they already held.
        scnt = (float) data.getDouble("scnt");
        time = (float) data.getDouble("time");

        hrAvg = (float) data.getDouble("hr_avg");
        hrMax = (float) data.getDouble("hr_max");

        cal = (float) data.getDouble("cal");

        pwrAvg = (float) data.getDouble("pwr_avg");
        pwrMax = (float) data.getDouble("pwr_max");

        scntLeft = (float) data.getDouble("scnt_l");
        scntRight = (float) data.getDouble("scnt_r");

        frcLeftAvg = (float) data.getDouble("frc_l_avg");
        frcLeftMax = (float) data.getDouble("frc_l_max");
        frcRightAvg = (float) data.getDouble("frc_r_avg");
        frcRightMax = (float) data.getDouble("frc_r_max");

        pwrLeftAvg = (float) data.getDouble("pwr_l_avg");
        pwrLeftMax = (float) data.getDouble("pwr_l_max");
        pwrRightAvg = (float) data.getDouble("pwr_r_avg");
        pwrRightMax = (float) data.getDouble("pwr_r_max");
        pwrBalAvg = (float) data.getDouble("pwr_bal_avg");

        strLenLeftAvg = (float) data.getDouble("str_len_l_avg");
        strLenLeftMax = (float) data.getDouble("str_len_l_max");
        strLenRightAvg = (float) data.getDouble("str_len_r_avg");
        strLenRightMax = (float) data.getDouble("str_len_r_max");
    }

    @Override
    public boolean writeTo(SizedPacketBuffer msg) {
        // Writes 22 floats in the same order as writeFields: seven base values, then the side
        // counts, the side forces, the side powers with the balance, and the stroke lengths.
        BinaryCodec.Writer.writeFloat(msg, scnt);
        BinaryCodec.Writer.writeFloat(msg, time);

        BinaryCodec.Writer.writeFloat(msg, hrAvg);
        BinaryCodec.Writer.writeFloat(msg, hrMax);

        BinaryCodec.Writer.writeFloat(msg, cal);

        BinaryCodec.Writer.writeFloat(msg, pwrAvg);
        BinaryCodec.Writer.writeFloat(msg, pwrMax);

        BinaryCodec.Writer.writeFloat(msg, scntLeft);
        BinaryCodec.Writer.writeFloat(msg, scntRight);

        BinaryCodec.Writer.writeFloat(msg, frcLeftAvg);
        BinaryCodec.Writer.writeFloat(msg, frcLeftMax);
        BinaryCodec.Writer.writeFloat(msg, frcRightAvg);
        BinaryCodec.Writer.writeFloat(msg, frcRightMax);

        BinaryCodec.Writer.writeFloat(msg, pwrLeftAvg);
        BinaryCodec.Writer.writeFloat(msg, pwrLeftMax);
        BinaryCodec.Writer.writeFloat(msg, pwrRightAvg);
        BinaryCodec.Writer.writeFloat(msg, pwrRightMax);
        BinaryCodec.Writer.writeFloat(msg, pwrBalAvg);

        BinaryCodec.Writer.writeFloat(msg, strLenLeftAvg);
        BinaryCodec.Writer.writeFloat(msg, strLenLeftMax);
        BinaryCodec.Writer.writeFloat(msg, strLenRightAvg);
        BinaryCodec.Writer.writeFloat(msg, strLenRightMax);
        return true;
    }

    @Override
    public int byteSize(int version) {
        // 36 from the base plus 52 gives 88, which is the 22 four-byte floats that writeTo writes.
        // That is the nine base floats minus the two force fields (7 × 4 = 28) plus this class's
        // 15 floats (60).
        return super.byteSize(version) + 52;
    }

    @Override
    public boolean readFrom(SizedPacketBuffer msg) {
        // Must mirror writeTo exactly. A buffer written by WorkoutSummary.writeTo would be misread
        // here, because pwrAvg sits where that layout has frcAvg.
        scnt = BinaryCodec.Reader.readFloat(msg);
        time = BinaryCodec.Reader.readFloat(msg);

        hrAvg = BinaryCodec.Reader.readFloat(msg);
        hrMax = BinaryCodec.Reader.readFloat(msg);

        cal = BinaryCodec.Reader.readFloat(msg);

        pwrAvg = BinaryCodec.Reader.readFloat(msg);
        pwrMax = BinaryCodec.Reader.readFloat(msg);

        scntLeft = BinaryCodec.Reader.readFloat(msg);
        scntRight = BinaryCodec.Reader.readFloat(msg);

        frcLeftAvg = BinaryCodec.Reader.readFloat(msg);
        frcLeftMax = BinaryCodec.Reader.readFloat(msg);
        frcRightAvg = BinaryCodec.Reader.readFloat(msg);
        frcRightMax = BinaryCodec.Reader.readFloat(msg);

        pwrLeftAvg = BinaryCodec.Reader.readFloat(msg);
        pwrLeftMax = BinaryCodec.Reader.readFloat(msg);
        pwrRightAvg = BinaryCodec.Reader.readFloat(msg);
        pwrRightMax = BinaryCodec.Reader.readFloat(msg);
        pwrBalAvg = BinaryCodec.Reader.readFloat(msg);

        strLenLeftAvg = BinaryCodec.Reader.readFloat(msg);
        strLenLeftMax = BinaryCodec.Reader.readFloat(msg);
        strLenRightAvg = BinaryCodec.Reader.readFloat(msg);
        strLenRightMax = BinaryCodec.Reader.readFloat(msg);

        return true;
    }
}
