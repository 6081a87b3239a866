/*
 * Drives MainActivity's list of tests through the target dialog: one check box is selected, tests
 * run, and the fragment tagged "target" shows live frames. OK runs the chosen test, filling its
 * result fields and turning its check box green; Cancel leaves the fields empty and the check box
 * black. Image quality shows a template taken from the folder Settle writes, and PSF calibration
 * passes its crop settings to the sensor as test parameters, read back through device. The
 * template folder is removed after each test.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TargetDialogFlowTest {
    /**
     * Used to set sensor test parameters before the screen starts and to read back those the
     * screen wrote.
     */
    private final QFingerprintFtm device = new QFingerprintFtm(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    @After
    public void removeTemplates() {
        Settle.removeTemplates();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int colour(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /** Checks only the given test, runs tests and returns the target dialog once it shows frames. */
    private Dialog runUntilTargetShows(int box) {
        // Sets all ten boxes, so only the requested test runs even when boxes were left checked by
        // an earlier run in the same test.
        for (int id : new int[] {R.id.digitalTestcheckBox, R.id.TftTestCheckBox, R.id.RxTestCheckBox,
                R.id.TxTestCheckBox, R.id.BGECheckBox, R.id.PSFCheckBox, R.id.temperatureTestcheckBox,
                R.id.dbiasCalibCheckBox, R.id.ImageQualityCheckBox, R.id.NoiseCheckBox}) {
            ((CheckBox) activity.findViewById(id)).setChecked(id == box);
        }
        activity.findViewById(R.id.runTestsButton).performClick();
        // The fragment is found before its dialog exists, so the wait needs both; casting the
        // result below would otherwise fail on a null dialog.
        Settle.until(() -> activity.getFragmentManager().findFragmentByTag("target") instanceof TargetDialog
                && ((TargetDialog) activity.getFragmentManager().findFragmentByTag("target")).getDialog() != null);
        Dialog dialog = ((TargetDialog) activity.getFragmentManager().findFragmentByTag("target")).getDialog();
        // Returns only once the live view holds a frame, so callers act on a dialog that has
        // started showing frames.
        Settle.until(() -> ((ImageView) dialog.findViewById(R.id.live_view)).getDrawable() != null);
        return dialog;
    }

    private void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Waits until the fragment is dismissed and removed, which both OK and Cancel are expected
        // to do.
        Settle.until(() -> activity.getFragmentManager().findFragmentByTag("target") == null);
    }

    @Test
    public void imageQualityRunsAfterOkOnTheTargetWithItsTemplate() throws Exception {
        // Both are in place before the activity is built, so the screen finds them on its first
        // read.
        device.testParamSet(55, "2");
        Settle.templates("template2.pgm");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog dialog = runUntilTargetShows(R.id.ImageQualityCheckBox);
        Settle.until(() -> ((ImageView) dialog.findViewById(R.id.template_view)).getDrawable() != null);
        EditText level = dialog.findViewById(R.id.et_elevel);
        // "3" is saved; "three" is not a number, and the assertion shows it leaves the saved level
        // at 3.
        level.setText("3");
        dialog.findViewById(R.id.button_elevel).performClick();
        level.setText("three");
        dialog.findViewById(R.id.button_elevel).performClick();
        assertEquals(3, new SharedPrefHelper(activity).getEnhancementLevel());
        // Kept before pressing OK, because afterwards the fragment manager no longer finds it by
        // tag.
        TargetDialog target = (TargetDialog) activity.getFragmentManager().findFragmentByTag("target");
        press(dialog, R.id.button_ok);
        // The test passes only if handing a 4 by 2 frame of 8 bytes to a dismissed dialog does not
        // throw.
        target.setImage(new byte[8], 4, 2);     // a frame that comes after the dialog has gone
        // Results are filled after the test finishes in the background, so this waits for the text
        // rather than checking at once.
        Settle.until(() -> !text(R.id.SnrPlaceholderTextView).isEmpty());
        assertEquals(Color.GREEN, colour(R.id.ImageQualityCheckBox));
        assertFalse(text(R.id.DeltaPlaceholderTextView).isEmpty());

        press(runUntilTargetShows(R.id.ImageQualityCheckBox), R.id.button_cancel);
        // Nothing is expected to happen after Cancel, so a fixed half second of idling replaces a
        // condition; the results of the earlier OK run must be gone and the colour back to black.
        Settle.idleFor(500);
        assertEquals("", text(R.id.SnrPlaceholderTextView));
        assertEquals(Color.BLACK, colour(R.id.ImageQualityCheckBox));
    }

    @Test
    public void psfCalibrationPushesTheCropThenRunsAfterOk() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.PSFCropSwitch)).setChecked(true);
        ((EditText) activity.findViewById(R.id.PSFCropX)).setText("10");
        ((EditText) activity.findViewById(R.id.PSFCropW)).setText("150");

        Dialog dialog = runUntilTargetShows(R.id.PSFCheckBox);
        assertEquals("1", device.testParamGet(60));
        assertEquals("10", device.testParamGet(61));
        assertEquals("150", device.testParamGet(63));
        // Unlike image quality, PSF hides the template view.
        Settle.until(() -> dialog.findViewById(R.id.template_view).getVisibility() == View.GONE);
        press(dialog, R.id.button_ok);
        Settle.until(() -> !text(R.id.PsfPhasePlaceholderTextView).isEmpty());
        assertEquals(Color.GREEN, colour(R.id.PSFCheckBox));
        assertFalse(text(R.id.PsfInitialDelayPlaceholderTextView).isEmpty());
        assertFalse(text(R.id.PsfCombinedPhasePlaceholderTextView).isEmpty());

        press(runUntilTargetShows(R.id.PSFCheckBox), R.id.button_cancel);
        Settle.idleFor(500);
        assertEquals("", text(R.id.PsfPhasePlaceholderTextView));
        assertEquals(Color.BLACK, colour(R.id.PSFCheckBox));
    }
}
