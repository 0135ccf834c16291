/*
 * Splits a report's records across numbered part files in the app's internal files folder, then
 * moves them to the documents folder. writeRecords opens a part with its own header whenever none
 * is open and closes it once it holds partLimit records. closeCurrentPart closes the last part and
 * drops it if it is empty. mergeParts moves the parts and lists the results in completedFiles,
 * which deleteCompleted removes again and clearCompleted only forgets.
 */
package com.bravolix.hub.app;

import android.util.Pair;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.Trackpoint;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.util.MiscUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

public class SplitReportWriter extends ReportWriter
{
    public SplitReportWriter(Workout report, int policy)
    {
        super(report);
        // Example: policy 5 gives 5 * 60 * 100 = 30000 records per part. The product uses int
        // arithmetic, so a policy above 357913 wraps around.
        partSize = policy;
        // Records per part file; no limit when no part size is set.
        partLimit = (policy <= 0) ? Integer.MAX_VALUE : policy * 60 * 100;
        partFiles = new ArrayList<File>();
        completedFiles = new ArrayList<File>();
        partIndex = 0;
        currentFile = null;
        currentStream = null;
        totalRecords = 0;
        partRecords = 0;
    }

    public long writeRecords(WebaApp activity, Trackpoint trackPoint, ForceModel model)
    {
        try
        {
            boolean isDone;
            int recordIndex = 0;
            do
            {
                if (currentFile == null)
                {
                    // The pre-increment numbers the first part 1, so even a lone part is named
                    // with "_part1". Numbering continues across writeRecords calls.
                    currentFile = nextPartFile(activity, activity.getFilesDir().getPath(), ++partIndex);
                    partFiles.add(currentFile);
                    currentStream = new PrintStream(currentFile, "UTF-8");
                    partRecords = 0;
                    writeHeader(activity, currentStream);
                }

                // writeSegment gets the index to resume from, the room left in this part, and the
                // count written so far plus one. It returns whether it finished and how many
                // records it wrote.
                final Pair<Boolean, Integer> segRs = trackPoint.writeSegment(currentStream, model, recordIndex, (int) (partLimit - partRecords), totalRecords + 1);
                recordIndex += segRs.second;
                partRecords += segRs.second;
                totalRecords += segRs.second;
                currentStream.flush();
                // Reaching the limit closes the part, so the next pass or call opens a new one. If
                // writeSegment reports done first, the part stays open for a later writeRecords
                // call.
                if (partRecords >= partLimit)
                {
                    currentStream.close();
                    MiscUtils.scanMediaFile(activity, currentFile);
                    currentFile = null;
                }
                isDone = segRs.first;
            }
            while (!isDone);

        }
        catch (Exception ignored)
        {
            // An exception stops the writing, and the count written so far is still returned.
            ignored.printStackTrace();
        }
        return totalRecords;
    }

    public void deletePartFiles()
    {
        if (currentStream != null)
        {
            currentStream.close();
            currentStream = null;
        }
        for (File f : partFiles)
        {
            if (f.exists())
            {
                f.delete();
            }
        }
        partFiles.clear();
    }

    public boolean mergeParts(WebaApp activity)
    {
        boolean rs = true;
        int partCount = partFiles.size();
        if (partCount != 0)
        {
            try
            {
                if (partCount == 1)
                {
                    // A single part loses its "_part" suffix because index 0 is passed, while
                    // several parts keep their own names in the documents folder.
                    File destinationPath = nextPartFile(activity, AppUtils.DeviceEnvironment.getDocumentsPath(), 0);
                    if (MiscUtils.moveFile(activity, partFiles.get(0), destinationPath))
                    {
                        completedFiles.add(destinationPath);
                    }
                    else
                    {
                        rs = false;
                    }
                }
                else
                {
                    rs = true;
                    for (int idx = 0; idx < partCount; ++idx)
                    {
                        File part = partFiles.get(idx);
                        File f2 = MiscUtils.moveToDirectory(activity, part, AppUtils.DeviceEnvironment.getDocumentsPath());
                        if (f2 != null)
                        {
                            completedFiles.add(f2);
                        }
                        else
                        {
                            rs = false;
                        }
                    }
                }
            }
            catch (Exception ignored)
            {
                ignored.printStackTrace();
                rs = false;
            }
        }
        if (rs)
        {
            partFiles.clear();
        }
        else
        {
            // On any failure every completed file is deleted, including those from earlier merges
            // that were not yet cleared, and partFiles is kept.
            deleteCompleted();
        }
        return rs;
    }

    public void closeCurrentPart()
    {
        if (currentStream != null)
        {
            currentStream.close();
            currentStream = null;
        }
        if (currentFile != null)
        {
            // A part opened after the limit was hit but given no records holds only a header, so
            // it is taken off the list and deleted before merging.
            if (partRecords <= 0)
            {
                int idx = partFiles.size();
                if (idx > 0)
                {
                    if (partFiles.get(idx - 1) == currentFile)
                    {
                        partFiles.remove(idx - 1);
                    }
                }
                currentFile.delete();
            }
            currentFile = null;
        }
    }

    public void clearCompleted()
    {
        completedFiles.clear();
    }

    public void deleteCompleted()
    {
        for (File f : completedFiles)
        {
            if (f.exists())
            {
                f.delete();
            }
        }
        completedFiles.clear();
    }

    // Variables.

    public int partSize, partLimit;
    public File currentFile;
    public int partIndex;
    public PrintStream currentStream;
    public long partRecords;
    public long totalRecords;
    ArrayList<File> partFiles, completedFiles;
}
