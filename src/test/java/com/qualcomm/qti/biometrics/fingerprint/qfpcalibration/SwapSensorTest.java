/*
 * Walks the SwapSensor screen through disconnect, connect, enhancement level, live preview, save,
 * stop and two failure paths in one test, because each step starts from the state the last one
 * left. Button state is read as a five-digit string, the call log and canned answers of HalSpy
 * show what reached the sensor service and steer it into failures, and Settle.until waits for
 * background work to post back before each check.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SwapSensorTest {
    /**
     * This order fixes the digit positions in enabled(): connect, disconnect, start, stop, save,
     * so "01100" means disconnect and start are enabled.
     */
    private static final int[] BUTTONS = {R.id.button_connect, R.id.button_disconnect, R.id.button_start,
            R.id.button_stop, R.id.button_save};
    private SwapSensor activity;

    /** The enabled buttons, in the order of BUTTONS, as 1 and 0. */
    private String enabled() {
        StringBuilder s = new StringBuilder();
        for (int id : BUTTONS) s.append(activity.findViewById(id).isEnabled() ? 1 : 0);
        return s.toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void connectPreviewSaveStopAndDisconnect() throws Exception {
        HalSpy.install();
        activity = Robolectric.buildActivity(SwapSensor.class).setup().get();
        assertEquals("01100", enabled());

        click(R.id.button_disconnect);
        Settle.until(() -> enabled().equals("10000"));
        assertEquals("Sensor disconnected", ShadowToast.getTextOfLatestToast());
        // The test expects disconnect to pass exactly this four-byte request to processRequest,
        // recorded as text.
        assertTrue(HalSpy.calls.contains("processRequest[[116, 0, 0, 0]]"));

        click(R.id.button_connect);
        Settle.until(() -> enabled().equals("01100"));
        assertEquals("Sensor connected", ShadowToast.getTextOfLatestToast());

        // The menu item opens an AlertDialog whose view is an EditText; the positive button stores
        // the level, which SharedPrefHelper reads back.
        shadowOf(activity).clickMenuItem(R.id.action_enhancement_level);
        AlertDialog levelDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(levelDialog).getView()).setText("2");
        levelDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition only idles the looper once, so work posted by the click runs
        // before the preference is read.
        Settle.until(() -> true);
        assertEquals(2, new SharedPrefHelper(activity).getEnhancementLevel());

        click(R.id.button_start);
        // No wait here: the test expects start to switch the buttons at once to stop and save
        // only.
        assertEquals("00011", enabled());
        // The last argument of startCapture is the enhancement level, so the recorded call must
        // end with the level 2 set above.
        assertTrue(HalSpy.calls.stream().anyMatch(c -> c.startsWith("startCapture[") && c.endsWith(", 2]")));
        ImageView preview = activity.findViewById(R.id.live_preview);
        // The preview gets a drawable only once a frame arrives, which happens off the main
        // thread.
        Settle.until(() -> preview.getDrawable() != null);

        click(R.id.button_save);
        // Group 1 is the whole path, group 2 the number before the first underscore; the name
        // continues with eight digits, an underscore and six digits.
        Matcher saved = Pattern.compile("Image saved as (.*/QFS/(\\d+)_\\d{8}_\\d{6}\\.pgm)")
                .matcher(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(saved.matches());
        // The number in the file name must equal asicSerialNo from the service's testDigital
        // result.
        assertEquals(String.valueOf(MainActivity.getQtiExtendedFingerpintService().testDigital().asicSerialNo),
                saved.group(2));
        Bitmap frame = PgmImage.getBitmapFromPgm(saved.group(1));
        assertNotNull(frame);
        // The saved frame must be as wide as the preview, so the file holds the frame as shown.
        assertEquals(preview.getDrawable().getIntrinsicWidth(), frame.getWidth());
        new File(saved.group(1)).delete();

        click(R.id.button_stop);
        assertEquals("01100", enabled());
        assertTrue(HalSpy.calls.contains("cancel"));

        // The test expects a reply whose first byte is 1 to make disconnect fail with an error
        // dialog while the buttons stay as connected.
        HalSpy.answers.put("processRequest", new ArrayList<>(Arrays.asList((byte) 1, (byte) 0, (byte) 0, (byte) 0)));
        click(R.id.button_disconnect);
        Settle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Disconnecting the sensor failed"
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("01100", enabled());

        // Clearing the answers lets the next disconnect succeed; a null testDigital answer then
        // makes connect fail, leaving the buttons as disconnected.
        HalSpy.answers.clear();
        click(R.id.button_disconnect);
        Settle.until(() -> enabled().equals("10000"));
        HalSpy.answers.put("testDigital", null);
        click(R.id.button_connect);
        Settle.until(() -> "Connecting the sensor failed"
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("10000", enabled());
    }
}
