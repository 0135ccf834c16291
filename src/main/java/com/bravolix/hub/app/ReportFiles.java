/*
 * Stores workout reports as gzip-compressed JSON. readReport unzips a stream, parses it as one
 * JSON object and fills a new Workout. writeReport gets its path from createReportFile and writes
 * the workout's JSON there. Both catch any exception, print its stack trace and return null.
 */
package com.bravolix.hub.app;

import android.text.TextUtils;

import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.RowStats;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.util.MiscUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Handles reading and writing of report files on local file system.
 */
public class ReportFiles
{
    /**
     * Lines are joined with '\n' up to the end of the stream. Closing the reader in finally also
     * closes the gzip stream and the given input stream.
     */
    public static Workout readReport(InputStream inputStream)
    {
        Workout rs = null;
		StringBuilder sb = new StringBuilder();
		BufferedReader fs = null;
		try
		{
			fs = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));
            String nextLine;
            while ((nextLine = fs.readLine()) != null)
            {
            	sb.append(nextLine).append('\n');
            }
            String inputData = sb.toString();
			JSONObject input = new JSONObject(inputData);
			rs = new Workout(new RowStats());
			rs.readJson(input);
		}
		catch(Exception ignored)
		{
			ignored.printStackTrace();
			rs = null;
		}
		finally
		{
			try
			{
				if (fs != null)
				{
					fs.close();
				}
			}
			catch(Exception err2)
			{
				err2.printStackTrace();
			}
		}
    	return rs;
    }

    public static File writeReport(WebaApp activity, Workout report2)
    {
        File filePath = null;
        PrintStream fs = null;
        try
        {
            filePath = createReportFile(activity, AppUtils.DeviceEnvironment.getDocumentsPath(), report2);

            // A file that already has the computed name is left as it is, and its path is still
            // returned.
            if (!filePath.exists())
            {
                GZIPOutputStream outputStream = new GZIPOutputStream(new FileOutputStream(filePath));
                fs = new PrintStream(outputStream);
                report2.writeJson(fs, null);
                fs.flush();
                // Closing the gzip stream writes its trailer before the media scan, and the
                // finally block then closes the print stream again.
                outputStream.close();
                MiscUtils.scanMediaFile(activity, filePath);
            }
        }
        catch(Exception ignored)
        {
            ignored.printStackTrace();
            filePath = null;
        }
        finally
        {
            if (fs != null)
            {
                fs.close();
            }
        }
        return filePath;
    }

    public static File createReportFile(WebaApp activity, String folderPath, Workout report)
    {
		File f = new File(folderPath);
		if (!f.exists())
		{
			f.mkdirs();
            MiscUtils.scanMediaFile(activity, f);
		}
		String deviceModel = AppUtils.DeviceModes.getDeviceTypeKey(report.deviceTypeMode);
		String username = "";
		if(report.account != null){
            username = report.account.account.getTypeEmail();
		}
		// When there is no account or its email is empty, the localized Anonymous string is used.
		if (TextUtils.isEmpty(username)) username = activity.getResources().getString(R.string.Anonymous);
		// Names take the form deviceKey_user_yyyyMMdd_HHmmss.bravolix, so two reports of the same
		// device and user in the same second share one name, and writeReport then skips the
		// second.
		String renameTo = deviceModel + "_" + MiscUtils.sanitizeFileName(username) + "_" + MiscUtils.formatDate(report.utcTime, "yyyyMMdd_HHmmss");
        return new File(folderPath, renameTo + ".bravolix");
    }

}
