/*
 * Checks what MainActivity shows at start from the device parameters. First the parameters are
 * unset and the template names fall back to template1.pgm. Then they are set directly through
 * QFingerprintFtm, and a second activity, built afterwards, shows them. The crop switch is also
 * checked to show and hide its layout.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Its own class: each test class gets a new device, and this one needs the parameters unset. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    /**
     * Values written through this object are expected to be seen by activities built afterwards.
     */
    private final QFingerprintFtm device = new QFingerprintFtm(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheDeviceParametersOrTheirFallbacks() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("template1.pgm", text(R.id.psfTemplateName));
        assertEquals("template1.pgm", text(R.id.imageQualityTemplateName));

        // Key 56 becomes the PSF template number and key 55 the image quality one; key 60 turns
        // the crop switch on, and key 61 gives crop X.
        device.testParamSet(56, "3");
        device.testParamSet(55, "2");
        device.testParamSet(60, "1");
        device.testParamSet(61, "12");
        // A new activity is built because the values are read at start; the first activity keeps
        // what it showed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("template3.pgm", text(R.id.psfTemplateName));
        assertEquals("template2.pgm", text(R.id.imageQualityTemplateName));
        Switch crop = activity.findViewById(R.id.PSFCropSwitch);
        assertTrue(crop.isChecked());
        assertEquals("12", text(R.id.PSFCropX));
        // Crop Y shows 20 even though no key for it is set here.
        assertEquals("20", text(R.id.PSFCropY));

        crop.setChecked(false);
        assertEquals(View.GONE, activity.findViewById(R.id.PSFCropLayout).getVisibility());
        crop.setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.PSFCropLayout).getVisibility());
    }

}
