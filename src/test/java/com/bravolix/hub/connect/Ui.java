package com.bravolix.hub.connect;

import com.bravolix.hub.AppRun;
import com.bravolix.hub.app.DeviceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** What the connection tests share: the device manager, a signal file. */
final class Ui {
    private Ui() {
    }

    static DeviceManager dm() {
        return AppRun.app().service.eventListener;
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
