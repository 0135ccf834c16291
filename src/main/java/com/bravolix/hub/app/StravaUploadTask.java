/*
 * Runs the upload of the current session in two steps. start3 writes the session as
 * gzip-compressed TCX to strava_upload.xml. It then either calls uploadToBravolix, which sends the
 * file through StravaUploader, or uploadToStrava, which sends it through TrainingPeaksUploader, or
 * it waits in a parked state. resolveState and the handle and Now methods move it on later. state,
 * substate and errorCode are plain numbers shared by every method, and most entry points end by
 * dispatching event code 97. start3 acts only in state 1, so reset must run before it can act
 * again.
 */
package com.bravolix.hub.app;

import android.os.Environment;
import android.util.Pair;

import com.bravolix.hub.WebaApp;
import com.bravolix.hub.database.DbTables;
import com.bravolix.hub.util.IntBitSet;
import com.bravolix.hub.util.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.zip.GZIPOutputStream;

/**
 * Tracks the state of uploading the current session report.
 */
public class StravaUploadTask extends BaseComponent
{
    /**
     * Current upload state.
     */
    public int state, substate, enabledFlags, availableFlags, errorCode;
    /**
     * retryRequested and stravaRunning hold the flags last passed to uploadToBravolix and
     * uploadToStrava.
     */
    public boolean bravolixDone, bravolixRunning, stravaRunning, retryRequested;
    public String lastResponse, errorMessage;

    // Constructors.

    public StravaUploadTask(WebaApp app)
    {
        super(app);
        reset();
    }

    // Public operations.

    public void reset()
    {
        // Bit 1 requests Bravolix and bit 2 requests Strava, and by default both are enabled. A
        // leftover upload file is deleted so the next start rebuilds it.
        enabledFlags = 3;
        availableFlags = 0;
        state = 1;
        substate = 2;
        errorMessage = "";
        bravolixDone = false;
        retryRequested = false;
        errorCode = 2;
        lastResponse = "";
        bravolixRunning = false;
        stravaRunning = false;
        // reset dispatches nothing, so restart relies on the dispatch in start3.
        if (uploadFile != null && uploadFile.exists()) uploadFile.delete();
        uploadFile = null;
    }

    public void start3(int upload, int availability)
    {
        // register is empty in this class, so this call has no effect.
        register();
        if (state == 1)
        {
            // Checks.
            enabledFlags = upload;
            availableFlags = availability;
            boolean bravolixRequested = ((enabledFlags & 1) != 0);
            boolean stravaRequested = ((enabledFlags & 2) != 0);
            boolean canLogin = app.service.isLoggedIn();
            boolean canUploadToStrava = app.service.hasActiveSession();
            boolean bravolixAvailable = ((availableFlags & 1) != 0);
            boolean stravaAvailable = ((availableFlags & 2) != 0);
            // A service stays requested only if it is enabled and either usable now or marked
            // available. Example: upload 3, availability 0, logged in but with no active session,
            // keeps only the uploadToBravolix step.
            bravolixRequested = bravolixRequested && (canLogin || bravolixAvailable);
            stravaRequested = stravaRequested && (canUploadToStrava || stravaAvailable);
            // If neither service is left, the task ends in state 9 with errorCode 3 and substate
            // 3, and no file is written.
            if (!bravolixRequested && !stravaRequested)
            {
                substate = 3;
                errorCode = 3;
                state = 9;
            }
            else
            {
                // If the BLE state is not ready, it ends in state 8 with substate and errorCode 1.
                if (app.service.eventListener.bleState.isReady())
                {
                    boolean success = true;
                    if (app.service.eventListener.session.session != null)
                    {
                        FileOutputStream fileStream = null;
                        try
                        {

                            // The file sits in the app's external Downloads folder and is
                            // overwritten on every start. Closing the gzip stream also closes the
                            // file stream.
                            uploadFile = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "strava_upload.xml");
                            fileStream = new FileOutputStream(uploadFile);
                            GZIPOutputStream stream = new GZIPOutputStream(fileStream);
                            PrintStream fs = new PrintStream(stream);
                            app.service.eventListener.session.session.writeTcx(fs, app.service.eventListener.session.primaryFile);
                            stream.close();
                            MiscUtils.scanMediaFile(app, uploadFile);
                        }
                        catch (Exception ignored)
                        {
                            // On failure the file stream is closed quietly and uploadFile is
                            // cleared, which leads to state 8 with codes 0 below.
                            if (fileStream != null)
                            {
                                try
                                {
                                    fileStream.close();
                                }
                                catch (Exception closeError)
                                {
                                }
                            }
                            uploadFile = null;
                            success = false;
                        }
                        if (uploadFile != null)
                        {
                            // Bravolix goes first. Strava starts here only when Bravolix was not
                            // requested, and is otherwise reached through resolveState.
                            if (bravolixRequested)
                            {
                                // Bravolix allowed only by its availability bit waits in state 2
                                // with substate 6.
                                if (canLogin)
                                {
                                    state = 3;
                                    uploadToBravolix(false);
                                }
                                else
                                {
                                    substate = 6;
                                    state = 2;
                                }
                            }
                            else if (stravaRequested)
                            {
                                // Setting substate 3 here makes any later uploadToBravolix call
                                // do nothing.
                                substate = 3;
                                // When only the availability bit allows the second step, it waits
                                // in state 6 with errorCode 6.
                                if (canUploadToStrava)
                                {
                                    state = 7;
                                    uploadToStrava(false);
                                }
                                else
                                {
                                    errorCode = 6;
                                    state = 6;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a session no file is made, and the same state 8 failure follows.
                        success = false;
                    }
                    if (!success)
                    {
                        substate = 0;
                        errorCode = 0;
                        state = 8;
                    }
                }
                else
                {
                    substate = 1;
                    errorCode = 1;
                    state = 8;
                }
            }
            app.dispatch(new int[]{97});
        }
    }

    /**
     * retryStrava reuses the stored stravaRunning flag, and startUpload below reuses
     * retryRequested in the same way.
     */
    public void retryStrava(boolean success)
    {
        handleStravaResult(success, stravaRunning);
    }

    public void startUpload(boolean success)
    {
        handleUploadResult(success, retryRequested);
    }

    /**
     * Called after the Bravolix step. Strava uploads at once when the account is online. With
     * only the availability bit it waits in state 6 with errorCode 6. Otherwise it ends in state 9
     * with errorCode 3.
     */
    private void resolveState()
    {
        boolean stravaRequested = ((enabledFlags & 2) != 0);
        if (stravaRequested)
        {
            if (app.service.hasActiveSession())
            {
                state = 7;
                uploadToStrava(false);
                return;
            }
            boolean stravaAvailable = ((availableFlags & 2) != 0);
            if (stravaAvailable)
            {
                errorCode = 6;
                state = 6;
                return;
            }
        }
        // Also reached when the second step was never requested. errorCode 3 is the value that
        // makes uploadToStrava skip its work.
        errorCode = 3;
        state = 9;
    }

    public void restart()
    {
        // The flags are saved first because reset puts enabledFlags back to 3 and availableFlags
        // to 0. start3 then runs from state 1.
        int saveEnabledFlags = enabledFlags;
        int saveAvailableFlags = availableFlags;
        reset();
        start3(saveEnabledFlags, saveAvailableFlags);
    }

    public boolean isBravolixAvailable()
    {
        // Applies the same test as start3, against the current login and session.
        return ((enabledFlags & 1) != 0) && (app.service.isLoggedIn() || (availableFlags & 1) != 0);
    }

    public boolean isStravaAvailable()
    {
        return ((enabledFlags & 2) != 0) && (app.service.hasActiveSession() || (availableFlags & 2) != 0);
    }

    public void handleUploadResult(boolean success, boolean retryRequested)
    {
        if (success)
        {
            state = 3;
            uploadToBravolix(retryRequested);
        }
        else
        {
            // A failed result parks the task in state 4 with substate 6 instead of uploading.
            substate = 6;
            state = 4;
        }
        app.dispatch(new int[]{97});
    }

    public void uploadBravolixNow()
    {
        // Forces state 3 from any state, but the upload is still skipped when substate is 3.
        state = 3;
        uploadToBravolix(true);
        app.dispatch(new int[]{97});
    }

    public void uploadStravaNow()
    {
        state = 7;
        uploadToStrava(true);
        app.dispatch(new int[]{97});
    }

    public void uploadToBravolix(boolean retryRequested)
    {
        this.retryRequested = retryRequested;
        // Runs on the calling thread and dispatches nothing itself; each caller shown dispatches
        // after it returns.
        if (state == 3 && substate != 3)
        {
            final Pair<Integer, String> uploadResult = StravaUploader.uploadActivity(app.service.currentUser, app.service.eventListener.session.session, uploadFile, app);
            int uploadCode = uploadResult.first;
            // Code 201 sets substate 3 and marks the session uploadedToStrava, in memory only if
            // the database update succeeds. Any other positive code keeps the response text in
            // errorMessage with substate 5, and zero or below gives substate 4. Whatever the code,
            // the step ends in state 4.
            if (uploadCode == 201)
            {
                if (DbTables.SessionDao.updateSessionStrava(app.service.dataStore, app.service.eventListener.session.session.rowId, true))
                {
                    app.service.eventListener.session.session.uploadedToStrava = true;
                }
                substate = 3;
            }
            else
            {
                if (uploadCode > 0)
                {
                    substate = 5;
                    errorMessage = uploadResult.second;
                }
                else
                {
                    substate = 4;
                }
            }
            state = 4;
        }
    }

    /**
     * Set by start3, and deleted and cleared by reset.
     */
    File uploadFile;

    public void uploadToStrava(boolean stravaRunning)
    {
        if (state == 7)
        {
            // errorCode 3 means nothing is left to send, so the state stays 7 and nothing is sent.
            if (errorCode == 3)
            {
                // Nothing to upload.
            }
            else
            {
                this.stravaRunning = stravaRunning;
                // Code 200 marks uploadedToTrainingPeaks. Code 401 refreshes the token once and
                // retries the upload once. Other results end with errorCode 4 when zero or below
                // and 5 when positive. Every path except the 400 one below ends in state 8,
                // success included with errorCode 3.
                int resultCode = TrainingPeaksUploader.uploadFile(app.service.currentUser, app.service.eventListener.session.session, uploadFile, app);
                if (resultCode == 200)
                {
                    if (DbTables.SessionDao.updateSessionTp(app.service.dataStore, app.service.eventListener.session.session.rowId, true))
                    {
                        app.service.eventListener.session.session.uploadedToTrainingPeaks = true;
                    }
                    errorCode = 3;
                }
                else
                {
                    if (resultCode == 401)
                    {
                        resultCode = TrainingPeaksUploader.refreshToken(app.service.currentUser);
                        if (resultCode == 200)
                        {
                            // Before the retry, persists the values now held in the account's
                            // secret and avatarUrl fields under these preference keys.
                            app.service.preferences.putString("tp_token", app.service.currentUser.account.secret);
                            app.service.preferences.putString("tp_token_refresh", app.service.currentUser.account.avatarUrl);
                            resultCode = TrainingPeaksUploader.uploadFile(app.service.currentUser, app.service.eventListener.session.session, uploadFile, app);
                            if (resultCode == 200)
                            {
                                if (DbTables.SessionDao.updateSessionTp(app.service.dataStore, app.service.eventListener.session.session.rowId, true))
                                {
                                    app.service.eventListener.session.session.uploadedToTrainingPeaks = true;
                                }
                                errorCode = 3;
                            }
                            else
                            {
                                if (resultCode <= 0)
                                {
                                    errorCode = 4;
                                }
                                else
                                {
                                    errorCode = 5;
                                }
                            }
                        }
                        else
                        {
                            // A refresh that answers 400 leaves the upload waiting in state 6 with
                            // errorCode 6 instead of failing.
                            if (resultCode == 400)
                            {
                                errorCode = 6;
                                state = 6;
                                return;
                            }

                            if (resultCode <= 0)
                            {
                                errorCode = 4;
                            }
                            else
                            {
                                errorCode = 5;
                            }
                        }
                    }
                    else
                    {
                        if (resultCode <= 0)
                        {
                            errorCode = 4;
                        }
                        else
                        {
                            errorCode = 5;
                        }
                    }
                }
                state = 8;
            }
        }
    }

    public void handleStravaResult(boolean success, boolean stravaRunning)
    {
        if (success)
        {
            state = 7;
            uploadToStrava(stravaRunning);
        }
        else
        {
            // A failed result ends in state 9 with errorCode 6.
            errorCode = 6;
            state = 9;
        }
        app.dispatch(new int[]{97});
    }

    public void cancel()
    {
        // cancel leaves uploadFile on disk; only reset deletes it.
        state = 9;
        app.dispatch(new int[]{97});
    }

    public void resetToDefault()
    {
        resolveState();
        app.dispatch(new int[]{97});
    }

    // BaseComponent overrides.

    @Override
    public void register()
    {
    }

    @Override
    public void unregister()
    {
    }

    @Override
    public void onEvent(IntBitSet commandCode, Object eventArg)
    {
    }
}
