/*
 * Shows the debug test dialog and the SNR dialog over a bare Activity and prints what they display
 * rather than asserting on it, so running it by hand shows the real output. The debug dialog is
 * given an option list and run, and the example waits until its run button is enabled again before
 * printing the result. An image quality result with three regions is then built by hand and passed
 * to the SNR dialog. Its labels and each table row are printed, one per line.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Example: mvn -B test -Dtest=DialogsExample shows the debug test and SNR dialogs over an activity. */
@RunWith(RobolectricTestRunner.class)
public class DialogsExample {
    @Test
    public void example() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new DebugTestDialog().show(activity.getFragmentManager(), "debug");
        // The condition always holds, so the wait ends as soon as Settle first checks it; the
        // fragment is looked up only after this.
        Settle.until(() -> true);
        Dialog debug = ((DebugTestDialog) activity.getFragmentManager().findFragmentByTag("debug")).getDialog();
        ((EditText) debug.findViewById(R.id.debugTestOptions)).setText("3, 5 7, 42");
        debug.findViewById(R.id.debugTestRun).performClick();
        // The run button is enabled again once a run ends, so waiting on it is how the example
        // knows the result text is final.
        Settle.until(() -> debug.findViewById(R.id.debugTestRun).isEnabled());
        System.out.println("== Debug test\n" + ((TextView) debug.findViewById(R.id.debugTestResult)).getText());
        debug.findViewById(R.id.debugTestCancel).performClick();

        MainActivity.ImageQualityTestResult result = new MainActivity.ImageQualityTestResult();
        // X, Y, coverage and rotation fill the header labels; the region values below fill the
        // table rows.
        result.X = 40;
        result.Y = 12;
        result.coverage1 = 0.92;
        result.rotation = 1.75;
        result.regions = new MainActivity.SnrRegion[3];
        for (int i = 0; i < 3; i++) {
            result.regions[i] = new MainActivity.SnrRegion();
            result.regions[i].SNR1 = 10 + i;
            result.regions[i].delta1 = 0.5 * i;
            result.regions[i].signal = 60 - i;
            // Noise is signal divided by 10 plus i: region 0 gets 60 / 10.0 = 6.0, and region 2
            // gets 58 / 12.0 ≈ 4.833.
            result.regions[i].noise = (60 - i) / (10.0 + i);
        }
        // The three strings are shown as given; DialogsTest shows that the first becomes the CG
        // SNR label and the third the Bare SNR label.
        SnrDialogFragment.getInstance(result, "12.5", "9.1", "20.0").show(activity.getFragmentManager(), "snr");
        Settle.until(() -> true);
        Dialog snr = ((SnrDialogFragment) activity.getFragmentManager().findFragmentByTag("snr")).getDialog();
        System.out.println("== SNR results");
        for (int id : new int[] {R.id.x, R.id.y, R.id.coverage, R.id.rotation, R.id.cgsnr, R.id.cgdsnr, R.id.baresnr}) {
            System.out.println(((TextView) snr.findViewById(id)).getText());
        }
        ListView regions = snr.findViewById(R.id.list_view);
        // Each row is built with a null convertView, so every getView call inflates a new row;
        // trim drops the trailing tab.
        for (int i = 0; i < regions.getAdapter().getCount(); i++) {
            android.view.View row = regions.getAdapter().getView(i, null, regions);
            StringBuilder line = new StringBuilder();
            for (int id : new int[] {R.id.regionColumn, R.id.snrColumn, R.id.deltaColumn, R.id.signalColumn, R.id.noiseColumn}) {
                line.append(((TextView) row.findViewById(id)).getText()).append('\t');
            }
            System.out.println(line.toString().trim());
        }
    }
}
