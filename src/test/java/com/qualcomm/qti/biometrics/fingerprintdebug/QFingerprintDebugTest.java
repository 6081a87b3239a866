/*
 * Unit tests for QFingerprintDebug under Robolectric: which listeners receive enrolment, match and
 * removal events; device and framework info, capture and calibration; test commands, debug data
 * and IVV; ASIC configuration round trips; calibration data through QFingerprintFtm; and Parcel
 * round trips of the record types. Every test gets a fresh session from open, which close shuts.
 * code() turns an expected QfpException into its error code, so device failures are asserted as
 * numbers, while bad arguments are asserted as InvalidParameterException.
 */
package com.qualcomm.qti.biometrics.fingerprintdebug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QFingerprintDebugTest {
    private QFingerprintDebug debug;

    /** Records the events it receives as text. */
    private static class Recorder implements IFingerprintDebugListener {
        final String name;
        final List<String> events = new ArrayList<>();

        Recorder(String name) {
            this.name = name;
        }

        public String getDescription() { return name; }
        public void onStatus(int status, byte[] data) { events.add("status " + status); }
        public void onEnrolled(int remaining, int fingerId, byte[] data) { events.add("enrolled " + remaining + " " + fingerId); }
        public void onMatched(int fingerId, String user, byte[] data) { events.add("matched " + fingerId + " " + user); }
        public void onRemoved(String user) { events.add("removed " + user); }
        public void onRemoved(int fingerId) { events.add("removed " + fingerId); }
        public void onCapture(int quality, int mode, byte[] data) { events.add("capture " + mode + " " + data.length); }
        public void onError(int error) { events.add("error " + error); }
        public void onCaptureDebugData(Map<String, byte[]> data) { events.add("debug data"); }
    }

    @Before
    public void open() throws QfpException {
        debug = new QFingerprintDebug(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        // Closing twice checks that a second close on a closed session does not throw.
        debug.close();
        debug.close();
    }

    /**
     * A call that returns normally fails with AssertionError; exceptions other than QfpException
     * pass through and fail the test.
     */
    private static int code(ThrowingRunnable call) {
        try {
            call.run();
        } catch (QfpException e) {
            return e.mErrorCode;
        }
        throw new AssertionError("no QfpException");
    }

    /**
     * Needed because Runnable cannot throw the checked QfpException.
     */
    private interface ThrowingRunnable {
        void run() throws QfpException;
    }

    @Test
    public void enrollmentsReachTheAddedListenersOnly() throws QfpException {
        Recorder kept = new Recorder("kept"), removed = new Recorder("removed");
        debug.add(kept);
        debug.add(removed);
        // A different object with the same description; Recorder keeps identity equals, yet the
        // registered "removed" listener must get no events, so removal does not rely on equals.
        debug.remove(new Recorder("removed"));

        // The expected events are an error -2 first, then three enrolment events for one finger
        // counting remaining touches down 2, 1, 0.
        debug.startListening();
        debug.enroll(1000, "alice");
        List<Enrollee> enrollees = debug.getEnrollments();
        assertEquals(1, enrollees.size());
        EnrollRecord record = debug.GetEnrollRecord(enrollees.get(0));
        // The finger id is not fixed, so it is read back from the record and used in the expected
        // strings.
        int finger = record.mFingers.get(0).mFingerId;
        assertEquals("alice", record.mEnrollee.mEnrolleeId);
        assertEquals(Arrays.asList("error -2", "enrolled 2 " + finger, "enrolled 1 " + finger, "enrolled 0 " + finger),
                kept.events);

        // Listening again yields a match for alice's finger, then each removal adds one event, so
        // events 4 to 6 follow the first four.
        debug.startListening();
        debug.remove("alice", finger);
        debug.remove("alice");
        assertEquals(Arrays.asList("matched " + finger + " alice", "removed " + finger, "removed alice"),
                kept.events.subList(4, 7));
        assertTrue(removed.events.isEmpty());
        assertTrue(debug.getEnrollments().isEmpty());
        debug.stopListening();

        // An unknown user gives -2 both on removal and when asking for an enrolment record.
        assertEquals(-2, code(() -> debug.remove("alice")));
        assertEquals(-2, code(() -> debug.GetEnrollRecord(new Enrollee("bob", false))));
        // 499 and 300001 are rejected while 1000 is accepted; an empty name and finger id 0 are
        // rejected as arguments, not as device error codes.
        assertThrows(InvalidParameterException.class, () -> debug.enroll(499, "bob"));
        assertThrows(InvalidParameterException.class, () -> debug.enroll(300001, "bob"));
        assertThrows(InvalidParameterException.class, () -> debug.enroll(1000, ""));
        assertThrows(InvalidParameterException.class, () -> debug.remove("bob", 0));
    }

    @Test
    public void devicesFrameworkCaptureAndCalibration() throws QfpException {
        List<DeviceInfo> devices = debug.getDevices();
        assertEquals(1, devices.size());
        DeviceInfo sensor = devices.get(0);
        FrameworkInfo framework = debug.getFrameworkInfo();
        // The version array comes back as a List, and mCapabilities is a String, searched with
        // contains.
        assertEquals(Arrays.asList(1, 0), framework.mVersion);
        assertTrue(framework.mCapabilities.contains("capture"));

        Recorder listener = new Recorder("capture");
        debug.add(listener);
        debug.startCapture(QFingerprintDebug.CaptureMode.LivePreview);
        debug.stopCapture();
        // One capture event between start and stop: mode 1 for LivePreview, with one data byte per
        // pixel, width times height.
        assertEquals(Arrays.asList("capture 1 " + sensor.mWidth * sensor.mHeight), listener.events);
        // A second stop, with no capture running, gives -22.
        assertEquals(-22, code(() -> debug.stopCapture()));

        debug.runFullCalibration(sensor.mId);
        debug.runRealtimeCalibration(sensor.mId);
        // A sensor id that is not listed gives -19, while a negative id is rejected as an argument
        // before any error code.
        assertEquals(-19, code(() -> debug.runFullCalibration(sensor.mId + 1)));
        assertEquals(-19, code(() -> debug.runRealtimeCalibration(sensor.mId + 1)));
        assertThrows(InvalidParameterException.class, () -> debug.runFullCalibration(-1));
    }

    @Test
    public void testCommandsDebugDataAndIvv() throws QfpException {
        byte[] in = {1, 2, 3}, out = new byte[3];
        // Command 2 copies the input into the output buffer of equal length; the unknown command
        // 99 gives -22.
        debug.RunTestCmd(2, in, out);
        assertArrayEquals(in, out);
        assertEquals(-22, code(() -> debug.RunTestCmd(99, in, new byte[16])));

        DeviceInfo sensor = debug.getDevices().get(0);
        assertEquals(1, debug.getDebugDataInt(QFingerprintDebug.DebugProperty.DebugVersion));
        // FinalImage comes back as raw bytes, one per pixel; asking for it as an int throws
        // InvalidParameterException, and a background frame that does not exist gives -2.
        assertEquals(sensor.mWidth * sensor.mHeight, debug.getDebugData(QFingerprintDebug.DebugProperty.FinalImage).length);
        assertTrue(debug.getDebugDataString(QFingerprintDebug.DebugProperty.QfpConfig).contains("width=" + sensor.mWidth + "\n"));
        assertThrows(InvalidParameterException.class,
                () -> debug.getDebugDataInt(QFingerprintDebug.DebugProperty.FinalImage));
        assertEquals(-2, code(() -> debug.getDebugData(QFingerprintDebug.DebugProperty.getBackgroundN(2))));

        // isIvvEnabled reflects the last enable or disable call.
        debug.enableIvv();
        assertTrue(debug.isIvvEnabled());
        debug.disableIvv();
        assertFalse(debug.isIvvEnabled());
    }

    @Test
    public void asicConfigurationIsReadFromAndWrittenToTheDevice() throws QfpException {
        AsicConfiguration config = new AsicConfiguration();
        debug.getAsicConfig(config);
        // Reading the configuration fills the scan width from the sensor width.
        assertEquals(debug.getDevices().get(0).mWidth, config.getScanWidth());

        config.setSensorBias(5);
        config.setSettleTime(1.25f);
        config.setTbgEnable(true);
        Map<Integer, Long> eight = new HashMap<>(), thirtyTwo = new HashMap<>();
        // The values are wider than their registers: 0x1ff written to an 8-bit register reads back
        // 0xff and 0x1_2345_6789 to a 32-bit one reads 0x2345_6789, so higher bits are dropped.
        eight.put(0x20, 0x1ffL);
        thirtyTwo.put(0x200, 0x1_2345_6789L);
        config.setEightBitRegs(eight);
        config.setThirtyTwoBitRegs(thirtyTwo);
        debug.setAsicConfig(config);

        AsicConfiguration read = new AsicConfiguration();
        debug.getAsicConfig(read);
        assertEquals(5, read.getSensorBias());
        // A delta of 0 demands an exact round trip, which 1.25 allows since it is exact in binary.
        assertEquals(1.25f, read.getSettleTime(), 0);
        assertTrue(read.isTbgEnable());
        assertEquals(Map.of(0x20, 0xffL), read.getEightBitRegs());
        assertEquals(Map.of(0x200, 0x2345_6789L), read.getThirtyTwoBitRegs());

        // A zero scan width reaches the device and fails with -22, whereas a null configuration is
        // rejected as an argument.
        read.setScanWidth(0);
        assertEquals(-22, code(() -> debug.setAsicConfig(read)));
        assertThrows(InvalidParameterException.class, () -> debug.getAsicConfig(null));
    }

    @Test
    public void calibrationDataIsKeptByIdOnTheSensor() {
        QFingerprintFtm ftm = new QFingerprintFtm(RuntimeEnvironment.getApplication());
        ftm.calibrationSet("PHASE_TABLE", "1,2,3");
        assertEquals("1,2,3", ftm.calibrationGet("PHASE_TABLE"));
        // An unknown calibration id throws a plain RuntimeException carrying the code -61 in its
        // message, not a QfpException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ftm.calibrationGet("NO_SUCH_ID"));
        assertEquals("QFP failure -61", e.getMessage());
    }

    private static <T extends Parcelable> T copy(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without it reading would begin at the end of what was just
        // written.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void recordsSurviveAParcel() {
        // The asserted fields are the ones a swap would break, e.g. 64 must land in mHeight and
        // true and false in the rolled and default flags.
        DeviceInfo device = copy(new DeviceInfo(1, "v", "m", 500, 184, 64, true, false), DeviceInfo.CREATOR);
        assertEquals("m", device.mModel);
        assertEquals(64, device.mHeight);
        assertTrue(device.mRolled_enabled);
        assertFalse(device.mIsDefault);

        // 1234L must come back as the enrollment date's milliseconds, with the fingers list in
        // order and dbStatus 2.
        EnrollRecord record = copy(new EnrollRecord(new Enrollee("alice", true), 1234L,
                Arrays.asList(new Finger(3), new Finger(4)), 2), EnrollRecord.CREATOR);
        assertEquals("alice", record.mEnrollee.mEnrolleeId);
        assertTrue(record.mEnrollee.mIsAdmin);
        assertEquals(1234L, record.mEnrollmentDate.getTime());
        assertEquals(4, record.mFingers.get(1).mFingerId);
        assertEquals(2, record.dbStatus);

        FrameworkInfo framework = copy(new FrameworkInfo(new int[] {2, 7}, "capture"), FrameworkInfo.CREATOR);
        assertEquals(Arrays.asList(2, 7), framework.mVersion);
        assertEquals("capture", framework.mCapabilities);
    }
}
