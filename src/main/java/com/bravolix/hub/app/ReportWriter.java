/*
 * Produces the tab-separated text layout of one report. nextPartFile picks a free .txt name in a
 * folder and creates the folder if it is missing. writeHeader writes the device, date and user
 * lines, then a two-row column header chosen by the report's device mode. The base file name comes
 * from the report's getFileName, and one header column depends on the "av2_signal" preference.
 */
package com.bravolix.hub.app;

import android.content.res.Resources;
import android.text.TextUtils;

import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.util.MiscUtils;

import java.io.File;
import java.io.PrintStream;

public class ReportWriter
{

    // Public variables.

    /**
     * Report being written out.
     */
    public Workout report;

    // Public constructors.

    /**
     * Constructs a new instance for the specified report.
     */
    public ReportWriter(Workout report)
    {
        this.report = report;
    }

    // Public static methods.

    static public String formatDuration(long samplingRate)
    {
        // Delegates to MiscUtils.formatTimecode with the fixed arguments 100 and 3.
        return MiscUtils.formatTimecode(samplingRate, 100, 3);
    }

    // Public operations.

    /**
     * Creates a new part file.
     */
    public File nextPartFile(WebaApp activity, String folderPath, int partIndex)
    {
        File f = new File(folderPath);
        if (!f.exists())
        {
            f.mkdirs();
            MiscUtils.scanMediaFile(activity, f);
        }
        String baseName = report.getFileName(activity);
        // Index 0 keeps the plain base name, and index 2 appends "_part2".
        if (partIndex > 0)
        {
            baseName += "_part" + String.valueOf(partIndex);
        }
        File f2 = new File(folderPath, baseName + ".txt");
        // Taken names are skipped with a counter: if base_part2.txt exists, the next try is
        // base_part2_1.txt, then base_part2_2.txt, until one is free.
        for (int idx = 1; f2.exists(); ++idx)
        {
            f2 = new File(folderPath, baseName + "_" + String.valueOf(idx) + ".txt");
        }
        return f2;
    }

    /**
     * Generates header lines for the specified report.
     */
    public void writeHeader(WebaApp activity, PrintStream stream)
    {
        Resources rsc = activity.getResources();
        String email = "";
        if (report.account != null)
        {
            email = report.account.account.getTypeEmail();
        }
        // Uses the same user fallback as the report file name: with no account or an empty email,
        // the localized Anonymous string is printed.
        if (TextUtils.isEmpty(email)) email = rsc.getString(R.string.Anonymous);
        stream.append("Device: " + rsc.getString(AppUtils.DeviceModes.getDeviceNameResId(report.deviceTypeMode)) + "\r\n"
                + "Date and time: " + MiscUtils.formatDate(report.utcTime, "dd MMMM yyyy HH:mm:ss") + "\r\n"
                + "User: " + email + "\r\n");
        String ss;
        // Modes 1 and 3 to 6 get four data columns, modes 2 and 7 get two, mode 8 gets four, and
        // every other mode gets the eleven-column layout.
        switch (report.deviceTypeMode)
        {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                ss = "Time\t\tFl\tLl\tFr\tLr\r\nH:mm:ss:hh\tN\tm\tN\tm";
                break;
            case 2:
            case 7:
                ss = "Time\t\tF\tL\r\nH:mm:ss:hh\tN\tm";
                break;
            case 8:
                ss = "Time\t\tFf\tFb\tM1\tM2\r\nH:mm:ss:hh\tN\tN\t-\t-";
                break;
            default:
                String accFieldName = "F";
                // The default value 6 selects "AV2", and a stored value outside 1 to 9 leaves the
                // column named "F".
                switch (activity.service.preferences.getInt("av2_signal", 6))
                {
                    case 1:
                        accFieldName = "ACC0";
                        break;
                    case 2:
                        accFieldName = "ACC1";
                        break;
                    case 3:
                        accFieldName = "ACC2";
                        break;
                    case 4:
                        accFieldName = "AV0";
                        break;
                    case 5:
                        accFieldName = "AV1";
                        break;
                    case 6:
                        accFieldName = "AV2";
                        break;
                    case 7:
                        accFieldName = "MAG0";
                        break;
                    case 8:
                        accFieldName = "MAG1";
                        break;
                    case 9:
                        accFieldName = "MAG2";
                        break;
                }
                ss = String.format(
                        "Time\t\tF\tA\tM1\tM2\tF\tAV\tF\tAV0\tAV1\t%s\r\n"
                                + "H:mm:ss:hh\tN\tdegree\t-\t-\tN\t-\t-\t-\t-\t-", accFieldName);
                break;
        }
        // The units row is written without a trailing line break.
        stream.append(ss);
    }

}
