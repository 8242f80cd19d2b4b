/*
 * Copies the folder tree kept in target/start-data/app into the app's data directory before the
 * app starts, so data kept there carries over between runs. Files of the same name are
 * overwritten, and folders are walked depth first.
 */
package start;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.DeviceApp;

/** The device of the start: it keeps the app's data in target/start-data/app between runs. */
public class StartApp extends DeviceApp {
    static final File KEPT = new File("target/start-data/app");

    @Override
    public void onCreate() {
        // Copying comes before the parent's start, so that start already sees the kept files.
        copy(KEPT, getDataDir());
        super.onCreate();
    }

    static void copy(File from, File to) {
        File[] files = from.listFiles();
        // listFiles gives null for a missing or unreadable folder; then nothing is copied and no
        // target is created.
        if (files == null) return;
        to.mkdirs();
        for (File f : files) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                try {
                    Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
