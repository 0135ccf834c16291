package com.bravolix.hub.connect;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.app.DeviceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** What the connection tests share: taps on list rows, the device manager, a signal file. */
final class Ui {
    private Ui() {
    }

    static DeviceManager dm() {
        return AppRun.app().service.eventListener;
    }

    /** Taps the row of an AdapterView (grid, list, preference list) that shows the text. */
    static void tapRow(Activity a, String text) {
        View v = AppRun.viewWithText(a, text);
        if (v == null)
            throw new AssertionError("no \"" + text + "\" on " + a.getClass().getSimpleName() + ": " + AppRun.visibleTexts(a));
        while (!(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        AppRun.idle();
    }

    static void tap(Activity a, String text) {
        View v = AppRun.viewWithText(a, text);
        if (v == null)
            throw new AssertionError("no \"" + text + "\" on " + a.getClass().getSimpleName() + ": " + AppRun.visibleTexts(a));
        v.performClick();
        AppRun.idle();
    }

    static boolean shows(Activity a, String text) {
        for (String t : AppRun.visibleTexts(a))
            if (t.contains(text))
                return true;
        return false;
    }

    /** A signal file in SignalTestLoader's layout: two header lines, then rows of force/angvel. */
    static File signalFile(File dir, int rows) throws IOException {
        File f = new File(dir, "signal-" + rows + ".txt");
        try (FileWriter w = new FileWriter(f)) {
            w.write("signal\nt\ta\tb\tc\td\te\tforce\tangvel0\tangvel1\tangvel2\n");
            for (int i = 0; i < rows; i++)
                w.write(i + "\t0\t0\t0\t0\t0\t" + (400 + (i * 37) % 300) + "\t" + (500 + i % 50) + "\t" + (520 - i % 40) + "\t" + (510 + i % 30) + "\n");
        }
        return f;
    }
}
