/*
 * A runnable walk through the QFingerprintDebug API under Robolectric that prints what it gets and
 * asserts nothing. It lists sensors and the framework version, registers a listener that prints
 * enrolment, match, removal, capture and error events, then captures, enrols, reads records,
 * listens and removes, and finally reads the ASIC configuration and the QfpConfig debug text.
 * Try-with-resources closes the session even when a call throws a QfpException, which fails the
 * test.
 */
package com.qualcomm.qti.biometrics.fingerprintdebug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Example: mvn -B test -Dtest=FingerprintDebugExample */
@RunWith(RobolectricTestRunner.class)
public class FingerprintDebugExample {
    @Test
    public void example() throws QfpException {
        try (QFingerprintDebug debug = new QFingerprintDebug(RuntimeEnvironment.getApplication())) {
            for (DeviceInfo device : debug.getDevices()) {
                System.out.println("device " + device.mId + ": " + device.mModel + " " + device.mWidth + "x" + device.mHeight);
            }
            System.out.println("framework " + debug.getFrameworkInfo().mVersion);

            // Added before capture, enrolment and listening so their events reach it; the empty
            // methods drop those events.
            debug.add(new IFingerprintDebugListener() {
                public String getDescription() { return "example"; }
                public void onStatus(int status, byte[] data) { }
                public void onEnrolled(int remaining, int fingerId, byte[] data) {
                    System.out.println("enrolled finger " + fingerId + ", touches left " + remaining);
                }
                public void onMatched(int fingerId, String user, byte[] data) {
                    System.out.println("matched finger " + fingerId + " of " + user);
                }
                public void onRemoved(String user) { System.out.println("removed " + user); }
                public void onRemoved(int fingerId) { }
                public void onCapture(int quality, int mode, byte[] data) {
                    System.out.println("captured " + data.length + " bytes, quality " + quality);
                }
                public void onError(int error) { System.out.println("error " + error); }
                public void onCaptureDebugData(Map<String, byte[]> data) { }
            });
            // In QFingerprintDebugTest a start followed at once by stop still delivers one capture
            // event, with mode 1 for LivePreview.
            debug.startCapture(QFingerprintDebug.CaptureMode.LivePreview);
            debug.stopCapture();
            // QFingerprintDebugTest shows 499 and 300001 rejected with InvalidParameterException
            // and 1000 accepted; an empty name is rejected too.
            debug.enroll(5000, "alice");
            for (Enrollee enrollee : debug.getEnrollments()) {
                // One record per enrollee, listing the fingers enrolled for it.
                EnrollRecord record = debug.GetEnrollRecord(enrollee);
                System.out.println(enrollee.mEnrolleeId + " has " + record.mFingers.size() + " finger(s)");
            }
            // In QFingerprintDebugTest listening after an enrolment yields a matched event for the
            // enrolled finger.
            debug.startListening();
            debug.stopListening();
            // Afterwards getEnrollments is empty, and removing the same name again fails with
            // error code -2.
            debug.remove("alice");

            AsicConfiguration config = new AsicConfiguration();
            // Fills the object passed in instead of returning one; a null argument throws
            // InvalidParameterException.
            debug.getAsicConfig(config);
            System.out.println("ASIC " + config.getSensorType() + ", sensor bias " + config.getSensorBias()
                    + ", 8-bit registers " + config.getEightBitRegs() + ", 32-bit registers " + config.getThirtyTwoBitRegs());
            // The text holds lines such as "width=" followed by the sensor width and a line break.
            System.out.println("QFP config:\n" + debug.getDebugDataString(QFingerprintDebug.DebugProperty.QfpConfig));
        }
    }
}
