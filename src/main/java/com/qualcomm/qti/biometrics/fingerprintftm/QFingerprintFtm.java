/*
 * Gives Java access to a native fingerprint-sensor test and calibration service loaded from a
 * shared library. The constructor opens one native handle with nativeOpen. Each public method
 * passes that handle and the fixed device id to a matching native call, using one-element arrays
 * as out-parameters, and packs the values into a small inner result class. Most methods pass the
 * returned status to throwIfFail, so a nonzero code becomes a RuntimeException; the image quality,
 * noise, PSF verification and PSF calibration methods instead put the status in their result for
 * the caller to check. finalize releases the handle.
 */
package com.qualcomm.qti.biometrics.fingerprintftm;

import android.content.Context;
import android.util.Log;

public class QFingerprintFtm {
    /**
     * Used only by throwIfFail, to tag the debug log line written before it throws.
     */
    private final String TAG = "qfp-ftm";

    private final Context mContext;

    /**
     * Native handle from nativeOpen, or 0 when there is none; it is the first argument of every
     * native call, and finalize resets it to 0 after closing.
     */
    private long mJniContext;
    /**
     * Fixed at construction and sent with every native call except open and close, so one instance
     * always addresses the same sensor.
     */
    private final int mDeviceId;

    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any instance exists; if the library cannot be loaded, class initialization fails.
        System.loadLibrary("qfp-service");
    }

    /**
     * Creates a new instance.
     * @param context application-specific context
     * @param deviceId the id of the fingerprint sensor.
     */
    public QFingerprintFtm(Context context, int deviceId) {
        // Zero marks "no native handle", which finalize checks before calling nativeClose.
        mJniContext = 0;
        // Checked before nativeOpen, so a null context fails without opening a native connection.
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        mContext = context;
        mDeviceId = deviceId;
        mJniContext = nativeOpen();
        // nativeOpen signals failure by returning 0; throwing here means no instance ever exists
        // with an unopened handle.
        if (mJniContext == 0) {
            throw new RuntimeException("unable to connect to qfp service");
        }
    }

    /**
     * Creates a new instance for device 1.
     * @param context application-specific context
     */
    public QFingerprintFtm(Context context) {
        // Same as the two-argument constructor with device id 1.
        this(context, 1);
    }

    /**
     * Initialize hardware test environment.
     */
    public void testInit() {
        throwIfFail(nativeTestInit(mJniContext, mDeviceId));
    }

    /**
     * De-initialize hardware test environment.
     */
    public void testDeinit() {
        throwIfFail(nativeTestDeinit(mJniContext, mDeviceId));
    }

    /**
     * Set parameter
     * @param param the type of parameter.
     * @param value the value of parameter.
     */
    public void testParamSet(int param, String value) {
        throwIfFail(nativeTestParamSet(mJniContext, mDeviceId, param, value));
    }

    /**
     * Get parameter.
     * @param param the type of parameter.
     */
    public String testParamGet(int param) {
        // One-element array that the native call fills in place; if the call returns 0 without
        // writing to it, the method returns null.
        String[] value = new String[1];
        throwIfFail(nativeTestParamGet(mJniContext, mDeviceId, param, value));
        return value[0];
    }

    /**
     * Digital test and identification.
     */
    public DigitalTestFormat testDigital() {
        // Both arrays start at 0 and receive the ASIC id and serial number from the native call.
        int[] asicId = new int[1];
        int[] asicSerialNumber = new int[1];
        throwIfFail(
          nativeTestDigital(mJniContext, mDeviceId, asicId, asicSerialNumber));
        return new DigitalTestFormat(asicId[0], asicSerialNumber[0]);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the QFingerprintFtm that
     * created it.
     */
    public class DigitalTestFormat {
        public final int asicId, asicSerialNumber;

        public DigitalTestFormat(int asicId, int asicSerialNumber) {
            this.asicId = asicId;
            this.asicSerialNumber = asicSerialNumber;
        }
    }

    /**
     * TFT test and identification.
     */
    public TestBiasFormat testTft() {
        int[] bias = new int[1];
        int[] median = new int[1];
        int[] stddev = new int[1];
        int[] q5 = new int[1];
        int[] q95 = new int[1];
        throwIfFail(
          nativeTestTft(mJniContext, mDeviceId, bias, median, stddev, q5, q95));
        return new TestBiasFormat(bias[0], median[0], stddev[0], q5[0], q95[0]);
    }

    /**
     * Result type shared by testTft and testRx, which fill the same five statistics.
     */
    public class TestBiasFormat {
        public final int bias, median, stddev, q5, q95;

        public TestBiasFormat(int bias, int median, int stddev, int q5, int q95) {
            this.bias = bias;
            this.median = median;
            this.stddev = stddev;
            this.q5 = q5;
            this.q95 = q95;
        }
    }

    /**
     * RX test and identification.
     */
    public TestBiasFormat testRx() {
        int[] bias = new int[1];
        int[] median = new int[1];
        int[] stddev = new int[1];
        int[] q5 = new int[1];
        int[] q95 = new int[1];
        throwIfFail(
          nativeTestRx(mJniContext, mDeviceId, bias, median, stddev, q5, q95));
        return new TestBiasFormat(bias[0], median[0], stddev[0], q5[0], q95[0]);
    }

    /**
     * TX test and identification.
     */
    public TestTxFormat testTx() {
        // Same pattern as testRx, minus the bias value, so the result is the four-field
        // TestTxFormat.
        int[] median = new int[1];
        int[] stddev = new int[1];
        int[] q5 = new int[1];
        int[] q95 = new int[1];
        throwIfFail(
          nativeTestTx(mJniContext, mDeviceId, median, stddev, q5, q95));
        return new TestTxFormat(median[0], stddev[0], q5[0], q95[0]);
    }
    public class TestTxFormat {
        public final int median, stddev, q5, q95;

        public TestTxFormat(int median, int stddev, int q5, int q95) {
            this.median = median;
            this.stddev = stddev;
            this.q5 = q5;
            this.q95 = q95;
        }
    }

    /**
     * Run the temperature test.
     */
    public void testTemperature() {
        throwIfFail(nativeTestTemperature(mJniContext, mDeviceId));
    }

    /**
     * DBias calibration; returns the optimal DBias value.
     */
    public int dbiasCalib() {
        // Out-parameter for the calibrated DBias, read back only after throwIfFail passes.
        int[] optimalDbias = new int[1];
        throwIfFail(nativeDbiasCalib(mJniContext, mDeviceId, optimalDbias));
        return optimalDbias[0];
    }

    /**
     * Image quality test and identification.
     */
    public TestImageQualityFormat testImageQuality() {
        int[] SNR1 = new int[1];
        int[] SNR2 = new int[] {0};
        SNR1[0] = 0;
        // The status is not passed to throwIfFail; it is returned inside the result, so a failed
        // call still yields an object, with both SNR values still at their initial 0 unless the
        // native side wrote them.
        int status = nativeTestImageQuality(mJniContext, mDeviceId, SNR1, SNR2);
        // Arguments are positional: the second out-value, SNR2, is stored in the field named
        // delta1.
        return new TestImageQualityFormat(status, SNR1[0], SNR2[0]);
    }

    public class TestImageQualityFormat {
        public final int status, SNR1, delta1;

        public TestImageQualityFormat(int status, int SNR1, int delta1) {
            this.status = status;
            this.SNR1 = SNR1;
            this.delta1 = delta1;
        }
    }

    /**
     * Noise test and identification.
     */
    public TestNoiseFormat testNoise() {
        int[] stddevTbOn = new int[1];
        int[] stddevTbOff = new int[] {0};
        stddevTbOn[0] = 0;
        // Status is returned, not thrown, as in testImageQuality; both deviations start at 0.
        int status = nativeTestNoise(mJniContext, mDeviceId, stddevTbOn, stddevTbOff);
        return new TestNoiseFormat(status, stddevTbOn[0], stddevTbOff[0]);
    }

    public class TestNoiseFormat {
        public final int status, stddevTbOn, stddevTbOff;

        public TestNoiseFormat(int status, int stddevTbOn, int stddevTbOff) {
            this.status = status;
            this.stddevTbOn = stddevTbOn;
            this.stddevTbOff = stddevTbOff;
        }
    }

    /**
     * PSF verification main test.
     */
    public PsfVerificationFormat runPSFVerification() {
        int[] residualPhase = new int[] {0};
        // Status goes into the result rather than through throwIfFail; residualPhase stays 0 if
        // the native side does not set it.
        int status = nativePsfVerification(mJniContext, mDeviceId, residualPhase);
        return new PsfVerificationFormat(status, residualPhase[0]);
    }
    public class PsfVerificationFormat {
        public final int status, residualPhase;

        public PsfVerificationFormat(int status, int residualPhase) {
            this.status = status;
            this.residualPhase = residualPhase;
        }
    }

    /**
     * Set new calibration data to the sensor.
     * @param id data id.
     * @param data calibration data.
     */
    public void calibrationSet(String id, String data) {
        // The id selects which calibration entry the data string is applied to.
        throwIfFail(nativeCalibrationSet(mJniContext, mDeviceId, id, data));
    }

    /**
     * Get calibration data from the sensor.
     * @param id data id.
     */
    public String calibrationGet(String id) {
        // Filled by the native call; returns null if it succeeds without writing a value.
        String[] data = new String[1];
        throwIfFail(nativeCalibrationGet(mJniContext, mDeviceId, id, data));
        return data[0];
    }

    /**
     * Write the calibration data.
     */
    public void calibrationWrite() {
        throwIfFail(nativeCalibrationWrite(mJniContext, mDeviceId));
    }

    /**
     * Automatic BGE calibration.
     */
    public void calibrationBge() {
        throwIfFail(nativeCalibrationBge(mJniContext, mDeviceId));
    }

    /**
     * Automatic PSF calibration.
     */
    public PsfCalibrationFormat calibrationPsf() {
        int[] phase = new int[] {0};
        int[] initialDelay = new int[] {0};
        int[] phaseCosinus = new int[] {0};
        // Status is returned with the three out-values instead of being thrown; each out-value
        // starts at 0.
        int status = nativeCalibrationPsf(mJniContext, mDeviceId, phase, initialDelay, phaseCosinus);
        return new PsfCalibrationFormat(status, phase[0], initialDelay[0], phaseCosinus[0]);
    }
    public class PsfCalibrationFormat {
        public final int status, phase, initialDelay, phaseCosinus;

        public PsfCalibrationFormat(int status, int phase, int initialDelay, int phaseCosinus) {
            this.status = status;
            this.phase = phase;
            this.initialDelay = initialDelay;
            this.phaseCosinus = phaseCosinus;
        }
    }

    /**
     * 0 means success; any other code, for example -5, is logged at debug level as "QFP failure
     * -5" and then thrown as a RuntimeException with the same message.
     */
    private void throwIfFail(int err) {
        if (err != 0) {
            String msg = "QFP failure " + err;
            Log.d(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Runs when the garbage collector finalizes the object, unless a caller invokes it directly.
     */
    @Override
    public void finalize() {
        // The zero check plus the reset below let finalize run more than once without closing the
        // handle twice.
        if (mJniContext != 0) {
            nativeClose(mJniContext);
        }
        mJniContext = 0;
    }

    /**
     * Each int-returning native method reports status as its return value, 0 for success, and
     * writes results into the arrays it receives.
     */
    private native long nativeOpen();
    private native void nativeClose(long jniContext);
    private native int nativeTestInit(long jniContext, int qfpDeviceId);
    private native int nativeTestDeinit(long jniContext, int qfpDeviceId);
    private native int nativeTestParamSet(long jniContext, int qfpDeviceId, int param, String value);
    private native int nativeTestParamGet(long jniContext, int qfpDeviceId, int param, String[] value);
    private native int nativeTestDigital(long jniContext, int qfpDeviceId, int[] asicId, int[] asicSerialNumber);
    private native int nativeTestTft(long jniContext, int qfpDeviceId, int[] bias, int[] median, int[] stddev, int[] q5, int[] q95);
    private native int nativeTestRx(long jniContext, int qfpDeviceId, int[] bias, int[] median, int[] stddev, int[] q5, int[] q95);
    private native int nativeTestTx(long jniContext, int qfpDeviceId, int[] median, int[] stddev, int[] q5, int[] q95);
    private native int nativeTestTemperature(long jniContext, int qfpDeviceId);
    private native int nativeDbiasCalib(long jniContext, int qfpDeviceId, int[] optimalDbias);
    private native int nativeTestImageQuality(long jniContext, int qfpDeviceId, int[] SNR1, int[] SNR2);
    private native int nativeTestNoise(long jniContext, int qfpDeviceId, int[] stddevTbOn, int[] stddevTbOff);
    private native int nativePsfVerification(long jniContext, int qfpDeviceId, int[] residualPhase);
    private native int nativeCalibrationSet(long jniContext, int qfpDeviceId, String id, String data);
    private native int nativeCalibrationGet(long jniContext, int qfpDeviceId, String id, String[] data);
    private native int nativeCalibrationWrite(long jniContext, int qfpDeviceId);
    private native int nativeCalibrationBge(long jniContext, int qfpDeviceId);
    private native int nativeCalibrationPsf(long jniContext, int qfpDeviceId, int[] phase, int[] initialDelay, int[] phaseCosinus);
}
