/*
 * Runs the screens that call the fingerprint HAL through HalSpy. HalSpy records each call as a
 * method name plus its argument list and can replace any method's answer. Each test resets the
 * recorder, builds its screen and drives it with clicks. It then waits with Settle until a result
 * view fills or the run button comes back, and checks both the shown text and the recorded calls.
 * Answers put into HalSpy.answers stay in force until cleared, so each test clears them after the
 * failure case it needs.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.RemoteException;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HalScreensTest {
    private Activity activity;

    @Before
    public void spy() throws Exception {
        // install empties calls and answers before every test, so counts and contains checks only
        // see this test's calls.
        HalSpy.install();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Clears the result first; otherwise a repeated value would end the wait at once with the old
     * text still shown.
     */
    private String otp(int viewToClick) {
        ((TextView) activity.findViewById(R.id.text_value_result)).setText("");
        click(viewToClick);
        Settle.until(() -> !text(R.id.text_value_result).isEmpty());
        return text(R.id.text_value_result);
    }

    @Test
    public void readOtpGivesTheValueOfABuiltInOrCustomKey() {
        activity = Robolectric.buildActivity(ReadOtpActivity.class).setup().get();
        String cgSnr = otp(R.id.button_get_value);
        // The default selection is read by setting key 73 to 1, and the value shown has exactly
        // six decimals.
        assertTrue(cgSnr, cgSnr.matches("\\d+\\.\\d{6}"));
        assertTrue(HalSpy.calls.contains("testParamSet[73, 1]"));
        ((Spinner) activity.findViewById(R.id.spinner_in_built_name)).setSelection(2);
        Settle.until(() -> true);
        assertFalse(otp(R.id.button_get_value).equals(cgSnr));
        assertTrue(HalSpy.calls.contains("testParamSet[73, 3]"));

        click(R.id.radio_button_custom);
        // A non-numeric key and an empty key are both refused by toast.
        type(R.id.edit_text_cutom_param, "nine");
        click(R.id.button_get_value);
        assertEquals("Please enter valid key id first", ShadowToast.getTextOfLatestToast());
        type(R.id.edit_text_cutom_param, "");
        click(R.id.button_get_value);
        assertEquals("Please enter valid key id first", ShadowToast.getTextOfLatestToast());
        // " 001 " is expected to be trimmed and parsed as 1, which reads the same value as the
        // first built-in entry.
        type(R.id.edit_text_cutom_param, " 001 ");
        assertEquals(cgSnr, otp(R.id.button_get_value));
        type(R.id.edit_text_cutom_param, "9");
        // Key 9 is expected to fail with this message.
        assertEquals("Failed to read the OTP value", otp(R.id.button_get_value));
    }

    @Test
    public void sensorIdIsReadEveryTime() {
        activity = Robolectric.buildActivity(GetMfgFieldActivity.class).setup().get();
        click(R.id.button_get_value);
        Settle.until(() -> !text(R.id.text_mfg_result).isEmpty());
        String id = text(R.id.text_mfg_result);
        assertTrue(id, id.matches("QFS[0-9A-F]{8}"));
        ((TextView) activity.findViewById(R.id.text_mfg_result)).setText("");
        click(R.id.button_get_value);
        Settle.until(() -> !text(R.id.text_mfg_result).isEmpty());
        assertEquals(id, text(R.id.text_mfg_result));
        // Two clicks give two getMfgValue calls, so the sensor id is never reused from the first
        // read.
        assertEquals(2, HalSpy.calls.stream().filter(c -> c.equals("getMfgValue[100]")).count());
    }

    @Test
    public void noiseTestListsOneRowARunWithItsFolderAndImage() {
        activity = Robolectric.buildActivity(NoiseTestActivity.class).setup().get();
        // A RemoteException from getConfigValue is expected to show the images_not_readable toast
        // and still give the run button back.
        HalSpy.answers.put("getConfigValue", new RemoteException());
        type(R.id.etCount, "1");
        click(R.id.btnRun);
        assertEquals(activity.getString(R.string.images_not_readable), ShadowToast.getTextOfLatestToast());
        Settle.until(() -> activity.findViewById(R.id.btnRun).isEnabled());
        HalSpy.answers.clear();
        // An empty processRequest answer must also end the run with the button enabled again.
        HalSpy.answers.put("processRequest", new ArrayList<Byte>());
        click(R.id.btnRun);
        Settle.until(() -> activity.findViewById(R.id.btnRun).isEnabled());
        HalSpy.answers.clear();
        // An empty count and a zero count are refused without starting, so the button is still
        // enabled right after the click.
        for (String count : new String[] {"", "0"}) {
            type(R.id.etCount, count);
            click(R.id.btnRun);
            assertTrue(activity.findViewById(R.id.btnRun).isEnabled());
        }

        // A fresh activity and an empty call log mean the list and the recorded calls only reflect
        // the runs below.
        HalSpy.calls.clear();
        activity = Robolectric.buildActivity(NoiseTestActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        type(R.id.etCount, "2");
        ((Switch) activity.findViewById(R.id.swchTb)).setChecked(true);
        click(R.id.btnRun);
        // The button is disabled as soon as the run starts and stays so until it ends.
        assertFalse(activity.findViewById(R.id.btnRun).isEnabled());
        Settle.until(() -> activity.findViewById(R.id.btnRun).isEnabled());

        assertEquals(2, list.getAdapter().getCount());
        assertTrue(HalSpy.calls.contains("testParamSet[122, 1]"));
        assertTrue(HalSpy.calls.contains("testParamSet[45, 50]"));
        list.measure(0, 0);
        list.layout(0, 0, 320, 1000);
        for (int row = 0; row < 2; row++) {
            String data = ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvNoiseData)).getText().toString();
            // Each row shows the run number, a tab and a folder name starting with noise_, then
            // standard deviations for TB on and off, each starting with a non-zero digit.
            assertTrue(data, data.matches("#" + (row + 1) + "\tnoise_\\S+\nStd dev \n\tTB On: [1-9]\\S*\n\tTb Off: [1-9]\\S*"));
            assertNotNull(((ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.ivNoiseImage)).getDrawable());
        }

        ((Switch) activity.findViewById(R.id.swchTb)).setChecked(false);
        type(R.id.etCount, "1");
        type(R.id.etConfig, "8");
        click(R.id.btnRun);
        Settle.until(() -> list.getAdapter().getCount() == 3);
        assertTrue(HalSpy.calls.contains("testParamSet[122, 0]"));
        assertTrue(HalSpy.calls.contains("testParamSet[45, 8]"));
        String data = ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvNoiseData)).getText().toString();
        assertTrue(data, data.contains("TB On: 0.00"));
    }

    @Test
    public void rollingCheckerListsOneScoreARequestUntilStoppedOrGone() throws Exception {
        // The controller is kept so the last case can pause, stop and destroy the screen in the
        // middle of a run.
        ActivityController<RollingCheckerNoiseTool> screen = Robolectric.buildActivity(RollingCheckerNoiseTool.class);
        activity = screen.setup().get();
        ListView scores = activity.findViewById(R.id.rolling_checker_noise_list_scores);
        type(R.id.rolling_checker_noise_num_images, "4");
        type(R.id.rolling_checker_noise_num_retries, "3");
        // The click turns the TB switch on, which the run sends as key 144 set to 1; 4 images
        // become key 123 set to 4.
        activity.findViewById(R.id.switchTb).performClick();
        ((RollingCheckerNoiseTool) activity).runTest(null);
        // "Completed 3 of 3" marks the end of the run, with one score row per retry.
        Settle.until(() -> text(R.id.rolling_checker_noise_msg).equals("Completed 3 of 3"));
        assertEquals(3, scores.getAdapter().getCount());
        assertTrue(HalSpy.calls.contains("testParamSet[144, 1]"));
        assertTrue(HalSpy.calls.contains("testParamSet[123, 4]"));
        String row = ((TextView) scores.getAdapter().getView(2, null, scores)).getText().toString();
        // Rows read "#n: " followed by a score with three decimals.
        assertTrue(row, row.matches("#3: [1-9]\\d*\\.\\d{3}"));

        // 10000 retries keep the run going long enough to stop it part-way.
        type(R.id.rolling_checker_noise_num_retries, "10000");
        ((RollingCheckerNoiseTool) activity).runTest(null);
        Thread.sleep(100);
        ((RollingCheckerNoiseTool) activity).stopTest(null);
        Settle.idleFor(500);
        int stopped = scores.getAdapter().getCount();
        Settle.idleFor(500);
        // The row count is the same 500 ms apart and below 10000, so stopping really ends the run.
        assertEquals(stopped, scores.getAdapter().getCount());
        assertTrue(stopped < 10000);

        // Each pair is just outside bounds that accept 4 images and 10000 retries, or is not a
        // number; every one is refused, and the list is emptied.
        for (String[] input : new String[][] {{"0", "3"}, {"101", "3"}, {"4", "0"}, {"4", "10001"}, {"four", "3"}}) {
            type(R.id.rolling_checker_noise_num_images, input[0]);
            type(R.id.rolling_checker_noise_num_retries, input[1]);
            ((RollingCheckerNoiseTool) activity).runTest(null);
            assertEquals("Invalid input", text(R.id.rolling_checker_noise_msg));
            assertEquals(0, scores.getAdapter().getCount());
        }

        type(R.id.rolling_checker_noise_num_images, "4");
        type(R.id.rolling_checker_noise_num_retries, "10000");
        ((RollingCheckerNoiseTool) activity).runTest(null);
        Thread.sleep(100);
        // Destroying the screen mid-run must end the processRequest calls; the count is compared
        // again 500 ms later.
        screen.pause().stop().destroy();
        Settle.idleFor(500);
        long requests = HalSpy.calls.stream().filter(c -> c.startsWith("processRequest")).count();
        Settle.idleFor(500);
        assertEquals(requests, HalSpy.calls.stream().filter(c -> c.startsWith("processRequest")).count());
    }
}
