// Stand-in for the Nordic DFU library's base service (DfuBaseService), under the name the app's
// DfuService extends. A started IntentService: it reads the extras the app puts in (device address
// and name, file path/URI, MIME and file type), reads the firmware file, hands its bytes to the
// bootloader the run plugs in (c.bootloader; none yet, then the device is reported as not found),
// and reports progress, completion and errors through the support LocalBroadcastManager with the
// actions and extras the app's receivers listen for. While it runs it shows notification 283,
// which opens the activity a() names.
package a.a.a.a;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class c extends IntentService {
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME = "no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME";
    public static final String EXTRA_MIME_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE";
    public static final String EXTRA_FILE_TYPE = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE";
    public static final String EXTRA_FILE_PATH = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH";
    public static final String EXTRA_FILE_URI = "no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI";

    public static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";
    public static final String BROADCAST_ERROR = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
    public static final String BROADCAST_LOG = "no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG";
    public static final String EXTRA_DATA = "no.nordicsemi.android.dfu.extra.EXTRA_DATA";
    public static final String EXTRA_PART_CURRENT = "no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT";
    public static final String EXTRA_PARTS_TOTAL = "no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL";
    public static final String EXTRA_LOG_MESSAGE = "no.nordicsemi.android.dfu.extra.EXTRA_LOG_MESSAGE";

    /** Progress states (EXTRA_DATA of BROADCAST_PROGRESS); 0..100 is a percentage. */
    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_VALIDATING = -4;
    public static final int PROGRESS_DISCONNECTING = -5;
    public static final int PROGRESS_COMPLETED = -6;
    public static final int PROGRESS_ABORTED = -7;

    /** Errors (EXTRA_DATA of BROADCAST_ERROR): local ones carry 0x1000, bootloader ones 0x2000. */
    public static final int ERROR_MASK = 0x1000;
    public static final int ERROR_DEVICE_NOT_FOUND = ERROR_MASK;
    public static final int ERROR_FILE_NOT_FOUND = ERROR_MASK | 0x01;
    public static final int ERROR_FILE_IO = ERROR_MASK | 0x02;
    public static final int ERROR_FILE_EMPTY = ERROR_MASK | 0x03;
    public static final int ERROR_REMOTE_MASK = 0x2000;

    public static final int NOTIFICATION_ID = 283;

    /** The device side that receives a firmware image: a device in bootloader mode. */
    public interface Bootloader {
        /** Reports the part of the image taken so far, in percent. */
        interface Progress { void onProgress(int percent); }

        /** True when a bootloader answers at this address. */
        boolean accepts(String address);

        /** Takes the image; returns 0 when the device accepted it, else its own error status. */
        int receive(String address, byte[] image, int fileType, Progress progress);
    }

    /** The bootloader the run plugs in; null while there is none. */
    public static volatile Bootloader bootloader;

    public c() {
        super("DfuBaseService");
    }

    /** The activity the service's notification opens. */
    protected abstract Class<? extends Activity> a();

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        final String name = intent.getStringExtra(EXTRA_DEVICE_NAME);
        final int fileType = intent.getIntExtra(EXTRA_FILE_TYPE, 0);
        showNotification(name != null ? name : address);
        try {
            log("DFU of " + name + " (" + address + "), " + intent.getStringExtra(EXTRA_MIME_TYPE) + ", file type " + fileType);
            sendProgress(PROGRESS_CONNECTING);

            byte[] image;
            try {
                image = readImage(intent);
            } catch (IOException e) {
                sendError(ERROR_FILE_IO);
                return;
            }
            if (image == null) { sendError(ERROR_FILE_NOT_FOUND); return; }
            if (image.length == 0) { sendError(ERROR_FILE_EMPTY); return; }

            Bootloader target = bootloader;
            if (address == null || target == null || !target.accepts(address)) {
                sendError(ERROR_DEVICE_NOT_FOUND);
                return;
            }

            sendProgress(PROGRESS_STARTING);
            int status = target.receive(address, image, fileType, new Bootloader.Progress() {
                int last = -1;
                @Override
                public void onProgress(int percent) {
                    if (percent != last) {
                        last = percent;
                        sendProgress(percent);
                    }
                }
            });
            if (status != 0) {
                sendError(ERROR_REMOTE_MASK | (status & 0xFFF));
                return;
            }
            sendProgress(PROGRESS_VALIDATING);
            sendProgress(PROGRESS_DISCONNECTING);
            sendProgress(PROGRESS_COMPLETED);
        } finally {
            cancelNotification();
        }
    }

    private byte[] readImage(Intent intent) throws IOException {
        InputStream in = null;
        Uri uri = intent.getParcelableExtra(EXTRA_FILE_URI);
        String path = intent.getStringExtra(EXTRA_FILE_PATH);
        try {
            if (path != null && new File(path).isFile()) {
                in = new FileInputStream(path);
            } else if (uri != null) {
                in = getContentResolver().openInputStream(uri);
            }
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (java.io.FileNotFoundException e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
    }

    protected void sendProgress(int progress) {
        Intent i = new Intent(BROADCAST_PROGRESS);
        i.putExtra(EXTRA_DATA, progress);
        i.putExtra(EXTRA_PART_CURRENT, 1);
        i.putExtra(EXTRA_PARTS_TOTAL, 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    protected void sendError(int error) {
        log("DFU error " + error);
        Intent i = new Intent(BROADCAST_ERROR);
        i.putExtra(EXTRA_DATA, error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    protected void log(String message) {
        Intent i = new Intent(BROADCAST_LOG);
        i.putExtra(EXTRA_LOG_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void showNotification(String deviceName) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("dfu", "Firmware update", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, "dfu");
        } else {
            b = new Notification.Builder(this);
        }
        Class<? extends Activity> target = a();
        if (target != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, target), PendingIntent.FLAG_IMMUTABLE));
        }
        b.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Firmware update")
                .setContentText(deviceName)
                .setOngoing(true);
        nm.notify(NOTIFICATION_ID, b.build());
    }

    private void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
    }
}
