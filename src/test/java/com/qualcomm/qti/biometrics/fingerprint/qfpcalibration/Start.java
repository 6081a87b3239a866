/*
 * Opens any Activity of this package chosen by a system property, runs the main looper for one
 * simulated second, then prints the text of every visible TextView in its window and in the latest
 * showing dialog, and renders the window to a PNG under target/. print walks the view tree depth
 * first. Native graphics mode makes Canvas drawing produce real pixels, so the saved picture shows
 * the laid-out screen.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts one screen as Android would (mvn -B test -Dtest=Start -Dactivity=NoiseTestActivity),
 * lets it settle, prints the text of its visible views and saves a picture of it to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The name is a simple class name in this test's package, so -Dactivity=NoiseTestActivity
        // loads qfpcalibration.NoiseTestActivity; an unknown name throws ClassNotFoundException
        // and a non-Activity throws ClassCastException from asSubclass, failing the test.
        String name = System.getProperty("activity", "MainActivity");
        Class<? extends Activity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // setup drives create, start, resume and visible, so the views are attached and laid out
        // before anything is read.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Advances the paused looper's clock by one second and runs posts that fall due within it;
        // unlike Settle.until it does not wait in real time for background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        // Null when no dialog was ever shown; isShowing skips one that was already dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }

        // Bitmap.createBitmap throws for a zero width or height, so this needs the decor view to
        // have been laid out by setup.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Relative to the working directory, which under Maven is the module folder.
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file);
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole, children included.
        if (!view.isShown()) {
            return;
        }
        // Buttons, check boxes and edit fields are TextView subclasses, so they print too,
        // labelled by their simple class name; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
