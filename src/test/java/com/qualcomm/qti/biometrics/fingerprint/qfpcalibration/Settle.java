/*
 * Helpers for Robolectric tests that poll the main looper until a condition holds or a span of
 * time passes, and that create and delete a folder of small PGM template files at a fixed absolute
 * path. until is the building block: it runs queued main-thread work, tests the condition, then
 * sleeps so background threads can post results. idleFor repeats until with a condition that is
 * already true, so it only drains work. templates must run before a screen reads the folder, and
 * removeTemplates undoes it after each test.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Waits for the app's background tasks, and lays out the templates folder the app reads. */
final class Settle {
    /**
     * An absolute path, so on a test host the folder is made on the real file system; any test
     * that calls templates needs removeTemplates afterwards.
     */
    static final File TEMPLATES = new File("/system/etc/stargate/image_quality/templates");

    private Settle() {
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    static void until(BooleanSupplier condition) {
        // The deadline is checked only after idling and testing the condition, so a condition that
        // already holds returns even past the deadline; fail throws AssertionError, which ends the
        // loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every task posted to the main looper, so results that background threads hand
            // back reach the views before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets queued work run for a while, for checks that something did not happen. */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The condition is always true, so this idles the looper once and returns.
            until(() -> true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Writes the named files as 4x2 templates into the templates folder. */
    static void templates(String... names) throws IOException {
        // isDirectory first means an existing folder is not an error; mkdirs also creates any
        // missing parents.
        if (!TEMPLATES.isDirectory() && !TEMPLATES.mkdirs()) {
            throw new IOException("cannot create " + TEMPLATES);
        }
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(TEMPLATES, name))) {
                // A binary greyscale PGM header for width 4, height 2 and maximum value 255,
                // followed by 4 times 2 = 8 pixel bytes, one per pixel.
                out.write("P5 4 2 255\n".getBytes());
                out.write(new byte[] {0, (byte) 255, 0, (byte) 255, (byte) 255, 0, (byte) 255, 0});
            }
        }
    }

    /** Removes the templates folder and the parents that only it kept. */
    static void removeTemplates() {
        File[] files = TEMPLATES.listFiles();
        if (files != null) {
            // Only files directly inside are deleted and the results are ignored; anything left
            // makes the folder's own delete fail.
            for (File f : files) f.delete();
        }
        // Climbs from the folder through its parents; File.delete fails on a non-empty directory,
        // so the loop stops at the first parent that still holds something else.
        for (File dir = TEMPLATES; dir != null && dir.delete(); dir = dir.getParentFile()) {
        }
    }
}
