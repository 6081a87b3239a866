/*
 * Shows the debug test dialog and the SNR dialog as fragments over a bare Activity, finds each one
 * by its tag, and reads the views of its Dialog. The debug test waits for the run button to be
 * enabled again, which marks a finished run, then compares the result text line by line. The SNR
 * test builds a result by hand and compares the formatted labels and the adapter rows.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void debugTestGivesOneResultLineAnOption() {
        new DebugTestDialog().show(activity.getFragmentManager(), "debug");
        Settle.until(() -> true);
        Dialog dialog = ((DebugTestDialog) activity.getFragmentManager().findFragmentByTag("debug")).getDialog();
        EditText options = dialog.findViewById(R.id.debugTestOptions);
        TextView result = dialog.findViewById(R.id.debugTestResult);

        // Three options give three result lines, and option 99 is expected to fail with code 22.
        options.setText("3, 5 99");
        dialog.findViewById(R.id.debugTestRun).performClick();
        Settle.until(() -> dialog.findViewById(R.id.debugTestRun).isEnabled());
        assertEquals("3: SUCCESS\n5: SUCCESS\n99: FAILURE(22)",
                result.getText().toString().replaceAll(" +\n", "\n").trim());

        // An option that is not a number is refused at once: the message is set without any wait,
        // and the run button never goes disabled.
        options.setText("3,x");
        dialog.findViewById(R.id.debugTestRun).performClick();
        assertEquals("Invalid Input", result.getText().toString());
        assertTrue(dialog.findViewById(R.id.debugTestRun).isEnabled());

        // Cancel dismisses the dialog, and once pending work has run the fragment is gone from the
        // manager.
        dialog.findViewById(R.id.debugTestCancel).performClick();
        Settle.until(() -> true);
        assertNull(activity.getFragmentManager().findFragmentByTag("debug"));
    }

    @Test
    public void snrResultShowsAsATable() {
        MainActivity.ImageQualityTestResult result = new MainActivity.ImageQualityTestResult();
        result.X = 12;
        result.Y = 34;
        // Coverage shows three decimals, so 0.98765 rounds to 0.988; the padding after each label
        // is part of the expected text.
        result.coverage1 = 0.98765;
        result.rotation = 1.5;
        // Region 0 keeps its default values; only region 1 is filled in.
        result.regions = new MainActivity.SnrRegion[] {new MainActivity.SnrRegion(), new MainActivity.SnrRegion()};
        result.regions[1].SNR1 = 14.25;
        result.regions[1].noise = 2.0;
        SnrDialogFragment.getInstance(result, "12.5", "9.1", "20.0").show(activity.getFragmentManager(), "snr");
        Settle.until(() -> true);

        Dialog dialog = ((SnrDialogFragment) activity.getFragmentManager().findFragmentByTag("snr")).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("X:                 12", ((TextView) dialog.findViewById(R.id.x)).getText().toString());
        assertEquals("Coverage:   0.988", ((TextView) dialog.findViewById(R.id.coverage)).getText().toString());
        assertEquals("CG SNR:      12.5", ((TextView) dialog.findViewById(R.id.cgsnr)).getText().toString());
        assertEquals("Bare SNR:  20.0", ((TextView) dialog.findViewById(R.id.baresnr)).getText().toString());
        ListView regions = dialog.findViewById(R.id.list_view);
        assertEquals(2, regions.getAdapter().getCount());
        TextView row = (TextView) regions.getAdapter().getView(1, null, regions).findViewById(R.id.regionColumn);
        // The row at position 1 is labelled R2, so region labels count from one.
        assertEquals("R2", row.getText().toString());
        // Only checks that the SNR cell is not empty, so the number format of 14.25 is not fixed
        // by this test.
        assertFalse(((TextView) regions.getAdapter().getView(1, null, regions).findViewById(R.id.snrColumn))
                .getText().toString().isEmpty());
    }
}
