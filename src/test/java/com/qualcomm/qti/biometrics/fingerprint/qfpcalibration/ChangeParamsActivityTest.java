/*
 * Drives the parameter-editing screen through its views and checks two things: the result text,
 * and the value the device stores, read back through a separate QFingerprintFtm. Each test starts
 * from a freshly set-up activity. The helpers find views by id and act on them directly, and every
 * assertion runs right after its click with no waiting, so the screen is expected to answer
 * synchronously.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeParamsActivityTest {
    private ChangeParamsActivity activity;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // respond to clicks before any test touches them.
        activity = Robolectric.buildActivity(ChangeParamsActivity.class).setup().get();
    }

    private String result() {
        return ((TextView) activity.findViewById(R.id.text_view_result)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void builtInKeyIsItsListPositionPlusOne() {
        ((Spinner) activity.findViewById(R.id.spinner_in_built_name)).setSelection(17);   // TEST_IQ_UL
        // A get on this built-in key before anything was set is expected to fail with this exact
        // message.
        click(R.id.button_get_value);
        assertEquals("Failed to retrieve value. May be it's not set before.", result());

        // The value is typed with spaces around it, yet both the device and the screen give back
        // "7", so the screen is expected to trim it before storing.
        type(R.id.edit_text_new_value, " 7 ");
        click(R.id.button_set_value);
        assertEquals("Success", result());
        // Spinner position 17 is stored under key 18, the position-plus-one rule the test name
        // states.
        assertEquals("7", new QFingerprintFtm(RuntimeEnvironment.getApplication()).testParamGet(18));
        click(R.id.button_get_value);
        assertEquals("7", result());
    }

    @Test
    public void customKeyIsTypedAndAnEmptyOneIsRefused() {
        // Choosing custom swaps the spinner for a free-text key field, as the two visibility
        // checks show.
        click(R.id.radio_button_custom);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_text_cutom_param).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.spinner_in_built_name).getVisibility());

        // With the key field still untouched, a get is refused by toast.
        click(R.id.button_get_value);
        assertEquals("Please enter valid key id first", ShadowToast.getTextOfLatestToast());
        // A blank key on get and a non-numeric key on set are both refused, and the result text
        // stays empty.
        type(R.id.edit_text_cutom_param, " ");
        type(R.id.edit_text_new_value, "1");
        click(R.id.button_get_value);
        type(R.id.edit_text_cutom_param, "x1");
        click(R.id.button_set_value);
        assertEquals("Please enter valid key id first", ShadowToast.getTextOfLatestToast());
        assertEquals("", result());

        // Key 200 has no spinner entry but is accepted as a custom key, and a negative fractional
        // value round-trips unchanged.
        type(R.id.edit_text_cutom_param, "200");
        type(R.id.edit_text_new_value, "-0.25");
        click(R.id.button_set_value);
        assertEquals("Success", result());
        // The value box is cleared before the get, so the "-0.25" shown must come from the device
        // and not from the box.
        type(R.id.edit_text_new_value, "");
        click(R.id.button_get_value);
        assertEquals("-0.25", result());

        // A value with a leading zero is expected to come back as an update failure, not as
        // success.
        type(R.id.edit_text_new_value, "05");
        click(R.id.button_set_value);
        assertEquals("Failed to update", result());
    }
}
