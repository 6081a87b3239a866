/*
 * Drives MainActivity's test, calibration and template controls against the device in
 * QFingerprintFtm. Each test has its own ActivityController, so it can pause and resume the
 * screen. Tests change limits through testParamSet on a separate QFingerprintFtm, and the screen
 * uses them on its next run. Results are read from placeholder text views and from checkbox text
 * colour: green for pass, red for fail, black for not run or cleared.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every test checkbox; check() clears all of these before ticking the requested ones, so no
     * earlier selection carries into a run.
     */
    private static final int[] BOXES = {R.id.digitalTestcheckBox, R.id.TftTestCheckBox, R.id.RxTestCheckBox,
            R.id.TxTestCheckBox, R.id.BGECheckBox, R.id.PSFCheckBox, R.id.temperatureTestcheckBox,
            R.id.dbiasCalibCheckBox, R.id.ImageQualityCheckBox, R.id.NoiseCheckBox};

    private final QFingerprintFtm device = new QFingerprintFtm(RuntimeEnvironment.getApplication());
    /**
     * JUnit makes a new instance for each test method, so every test gets its own controller.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;

    /**
     * Must be called first: activity stays null until setup has run.
     */
    private MainActivity start() {
        activity = controller.setup().get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int colour(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private void check(int... ids) {
        for (int id : BOXES) ((CheckBox) activity.findViewById(id)).setChecked(false);
        for (int id : ids) ((CheckBox) activity.findViewById(id)).setChecked(true);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void testSetSpinnerChecksOrClearsEveryBox() {
        start();
        Spinner sets = activity.findViewById(R.id.testsSetsSpinner);
        // Set position 3 is expected to tick every box and position 0 to clear them all.
        sets.setSelection(3);
        Settle.until(() -> true);
        for (int id : BOXES) assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
        sets.setSelection(0);
        Settle.until(() -> true);
        for (int id : BOXES) assertFalse(((CheckBox) activity.findViewById(id)).isChecked());
    }

    @Test
    public void runTestsShowsResultsColouredByTheLimits() {
        start();
        // Every box except PSF and image quality is ticked.
        check(R.id.digitalTestcheckBox, R.id.TftTestCheckBox, R.id.RxTestCheckBox, R.id.TxTestCheckBox,
                R.id.BGECheckBox, R.id.temperatureTestcheckBox, R.id.dbiasCalibCheckBox, R.id.NoiseCheckBox);
        click(R.id.runTestsButton);
        // The wait ends when the TB-off standard deviation appears; the checks below expect every
        // other result to be shown by then.
        Settle.until(() -> !text(R.id.StddevTboffPlaceholderTextView).isEmpty());

        assertTrue(text(R.id.chipIdPlaceholderTextView).matches("0x[0-9a-f]+"));
        // Expected values come from calling the device directly, so these checks assume it gives
        // the same answers on every call.
        assertEquals(String.valueOf(device.testDigital().asicSerialNumber), text(R.id.chipSNPlaceholderTextView));
        QFingerprintFtm.TestBiasFormat tft = device.testTft();
        assertEquals(String.valueOf(tft.bias), text(R.id.DbiasPlaceholderTextView));
        assertEquals(String.valueOf(tft.median), text(R.id.MedianPlaceholderTextView));
        assertEquals(String.valueOf(device.testTx().q95), text(R.id.Q95TxPlaceholderTextView));
        assertFalse(text(R.id.Q5RxlaceholderTextView).isEmpty());
        assertFalse(text(R.id.OptimalDbiasPlaceholderTextView).isEmpty());
        assertFalse(text(R.id.StddevTbonPlaceholderTextView).isEmpty());
        for (int id : new int[] {R.id.digitalTestcheckBox, R.id.TftTestCheckBox, R.id.RxTestCheckBox,
                R.id.TxTestCheckBox, R.id.BGECheckBox, R.id.temperatureTestcheckBox, R.id.dbiasCalibCheckBox,
                R.id.NoiseCheckBox}) {
            assertEquals(Color.GREEN, colour(id));
        }

        // These three limits are set so that the Tx median, temperature and TB-off noise checks
        // fail on the next run.
        device.testParamSet(12, "0");        // TEST_TX_MEDIAN_UL
        device.testParamSet(40, "1");        // TEST_TEMPERATURE_MAX
        device.testParamSet(13, "1000");     // TEST_NOISE_TBOFF_LL
        click(R.id.runTestsButton);
        // The noise box was already green, so this wait only works because a new run turns the
        // colours back to black at once.
        Settle.until(() -> colour(R.id.NoiseCheckBox) != Color.BLACK);
        assertEquals(Color.RED, colour(R.id.TxTestCheckBox));
        // The failed Tx test leaves its median empty, while TFT stays green because its limits did
        // not change.
        assertEquals("", text(R.id.MedianTxPlaceholderTextView));
        assertEquals(Color.RED, colour(R.id.temperatureTestcheckBox));
        assertEquals(Color.RED, colour(R.id.NoiseCheckBox));
        assertFalse(text(R.id.StddevTboffPlaceholderTextView).isEmpty());
        assertEquals(Color.GREEN, colour(R.id.TftTestCheckBox));

        // Button01 clears the colours back to black and empties the placeholders.
        click(R.id.Button01);
        assertEquals(Color.BLACK, colour(R.id.TxTestCheckBox));
        assertEquals("", text(R.id.chipIdPlaceholderTextView));
        assertEquals("", text(R.id.MedianPlaceholderTextView));
    }

    @Test
    public void testsRunOnlyWhileTheScreenIsResumed() {
        start();
        check(R.id.digitalTestcheckBox);
        // No wait here: while paused the run marks the box red right away, and after resume it
        // turns green right away.
        controller.pause();
        click(R.id.runTestsButton);
        assertEquals(Color.RED, colour(R.id.digitalTestcheckBox));
        controller.resume();
        click(R.id.runTestsButton);
        assertEquals(Color.GREEN, colour(R.id.digitalTestcheckBox));
    }

    @Test
    public void psfVerificationJudgesTheResidualPhaseByItsLimits() {
        start();
        controller.pause();
        click(R.id.psfVerification);
        // While paused, verification is expected to turn red and show the label with no value.
        Settle.until(() -> colour(R.id.ResidualPhaseValue) == Color.RED || colour(R.id.ResidualPhaseValue) == Color.GREEN);
        assertEquals(Color.RED, colour(R.id.ResidualPhaseValue));
        assertEquals("Residual phase", text(R.id.ResidualPhaseValue));
        controller.resume();

        // PSF calibration is run first, so the verification then gives a residual within ±0.5 and
        // shows green.
        device.calibrationPsf();
        click(R.id.psfVerification);
        Settle.until(() -> text(R.id.ResidualPhaseValue).startsWith("Residual phase "));
        float residual = Float.parseFloat(text(R.id.ResidualPhaseValue).substring("Residual phase ".length()));
        assertTrue(Math.abs(residual) < 0.5f);
        assertEquals(Color.GREEN, colour(R.id.ResidualPhaseValue));

        // Setting keys 65 and 66 turns the same verification red.
        device.testParamSet(65, "0.5");
        device.testParamSet(66, "1");
        click(R.id.psfVerification);
        Settle.until(() -> colour(R.id.ResidualPhaseValue) == Color.RED);
    }

    /**
     * Clicks the write button, then confirms the latest alert dialog with its positive button.
     */
    private void confirmWrite() {
        click(R.id.button1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.until(() -> true);
    }

    @Test
    public void writeCalibrationToastsHowTheDeviceWrote() {
        start();
        // A write while paused toasts Failure; after resume and a BGE calibration, the write
        // toasts Success.
        controller.pause();
        confirmWrite();
        assertEquals("Writing calibration: Failure", ShadowToast.getTextOfLatestToast());

        controller.resume();
        device.calibrationBge();
        confirmWrite();
        assertEquals("Writing calibration: Success", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Ticks every list item equal to name, then confirms, so a name not in the list confirms with
     * nothing ticked.
     */
    private void pick(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).equals(name)) {
                dialog.getListView().setItemChecked(i, true);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.until(() -> true);
    }

    @Test
    public void selectConfigAppliesOnlyTemplatesNamedTemplateN() throws Exception {
        start();
        // With the template folder missing, the selector shows a dialog whose message contains
        // "can not access".
        assertFalse(Settle.TEMPLATES.exists());
        click(R.id.psfTemplateSelector);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("can not access"));
        // The finally block removes the templates so later tests again see the folder absent.
        try {
            Settle.templates("template4.pgm", "notes.pgm");
            click(R.id.psfTemplateSelector);
            pick("template4.pgm");
            assertEquals("Success", ShadowToast.getTextOfLatestToast());
            assertEquals("template4.pgm", text(R.id.psfTemplateName));
            // Choosing template4.pgm writes 4 to key 56, the same key MainActivityStartTest reads
            // for the PSF template.
            assertEquals("4", device.testParamGet(56));

            String shown = text(R.id.imageQualityTemplateName);
            click(R.id.imageQualityTemplateSelector);
            pick("notes.pgm");
            // notes.pgm does not fit the templateN pattern, so it is refused and the shown name
            // stays unchanged.
            assertEquals("Failed! Invalid template name", ShadowToast.getTextOfLatestToast());
            assertEquals(shown, text(R.id.imageQualityTemplateName));
        } finally {
            Settle.removeTemplates();
        }
    }
}
