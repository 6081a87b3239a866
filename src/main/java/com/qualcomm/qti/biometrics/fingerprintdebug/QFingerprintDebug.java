/*
 * Wraps a native fingerprint service reached through JNI: the constructor opens a native handle
 * kept in mJniContext, each operation passes that handle to a native method, and close releases
 * it. Capture, enroll, listening and removal requests hand the native side the single JniCallback
 * instance. Its methods log each event and pass it through the notifyListeners family to every
 * registered IFingerprintDebugListener. Synchronous queries get their results through one-element
 * outer arrays that the native call fills. throwIfFail turns every nonzero int returned by those
 * native calls into a QfpException. Calls belong between a successful constructor and close,
 * because close zeroes the handle and later calls would pass 0 to native code.
 */
package com.qualcomm.qti.biometrics.fingerprintdebug;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QFingerprintDebug implements IFingerprintDebugObservable, AutoCloseable {
    /**
     * nativeOpen returns this value when the service is reachable but disabled; the constructor
     * turns it into a QfpException carrying this code.
     */
    public static final int ERROR_QFP_NOT_ENABLED = -1;
    private static final String TAG = "qfp-sdk";
    /**
     * Together with MIN_FINGERID, this bounds the ids accepted by remove(String, int); because the
     * maximum is Integer.MAX_VALUE, in effect only values below 1 are rejected.
     */
    private static final int MAX_FINGERID = Integer.MAX_VALUE;
    private static final int MIN_FINGERID = 1;
    /**
     * Inclusive bounds for the enroll timeout, from 500 ms up to 300000 ms (five minutes).
     */
    private static final int MIN_TIMEOUT_MS = 500;
    private static final int MAX_TIMEOUT_MS = 300000;
    private static final String MIN_DATE = "1/1/2000";
    private static final String MAX_DATE = "12/31/2025";
    protected int mEnvironment = 0; // 0 is the default environment
    /**
     * Native handle; 0 means not open or already closed, and close depends on that to skip
     * nativeClose.
     */
    protected long mJniContext = 0;
    public static final int MIN_DEVICE_ID = 0;
    protected Context mContext;
    /**
     * Stays null until the constructor succeeds; it is a plain ArrayList, and add, remove and the
     * notify loops all use it without locking.
     */
    private ArrayList<IFingerprintDebugListener> mListeners = null;
    /**
     * One callback object is given to every asynchronous native request, so all events reach the
     * same listener list.
     */
    private final JniCallback mCallback = new JniCallback();

    static {
        // Loads the native library when the class is initialised, before any native method can be
        // bound; if it is missing, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("qfp-service");
    }

    /**
     * Opens the native handle before anything else is stored, so a failed open throws with
     * mContext and mListeners still null. A return of 0 means the service could not be reached,
     * and ERROR_QFP_NOT_ENABLED means it is disabled.
     */
    public QFingerprintDebug(Context context) throws QfpException {
        if (context == null)
            throw new InvalidParameterException("Context is null");
        mJniContext = nativeOpen();
        //QFP is not available
        if (mJniContext == 0)
            throw new QfpException("unable to connect to qfp service");
        if (mJniContext == ERROR_QFP_NOT_ENABLED) {
            // Resetting the handle keeps a later close or finalize on this half-built object from
            // passing -1 to nativeClose.
            mJniContext = 0;
            throw new QfpException(ERROR_QFP_NOT_ENABLED);
        }
        mContext = context;
        mListeners = new ArrayList<IFingerprintDebugListener>();
        Log.d(TAG, "QFingerprintDebug created...default env");
    }

    public void startCapture(CaptureMode mode) throws QfpException {
        Log.d(TAG, "start capture request");
        // mode.mValue is 0 for FingerDetect and 1 for LivePreview; a null mode throws
        // NullPointerException here, before the native call.
        throwIfFail(nativeStartCapture(mJniContext, mCallback, mode.mValue));
    }

    public void stopCapture() throws QfpException {
        Log.d(TAG, "stop capture request");
        throwIfFail(nativeStopCapture(mJniContext));
    }

    public void enroll(int timeoutMs, String userName) throws QfpException {
        Log.d(TAG, "enroll request");
        // Both limits are inclusive: 500 and 300000 pass, while 499 or 300001 throw before any
        // native call.
        if (timeoutMs < MIN_TIMEOUT_MS || timeoutMs > MAX_TIMEOUT_MS)
            throw new InvalidParameterException("invalid timeout: min = " + MIN_TIMEOUT_MS + " max = " + MAX_TIMEOUT_MS);
        if (userName == null || userName.isEmpty())
            throw new InvalidParameterException("invalid name");
        throwIfFail(nativeEnroll(mJniContext, mCallback, timeoutMs, userName));
    }

    public void startListening() throws QfpException {
        Log.d(TAG, "start listening request");
        // Listening always starts with an empty user string rather than a caller-chosen one.
        String user = "";
        throwIfFail(nativeStartListening(mJniContext, mCallback, user));
    }

    public void stopListening() throws QfpException {
        Log.d(TAG, "stop listening request");
        throwIfFail(nativeStopListening(mJniContext));
    }

    public void remove(String user, int fingerprintId) throws QfpException {
        Log.d(TAG, "remove request");
        // For example, 0 or -3 throw before any native call; the user string is not checked in
        // this overload.
        if (fingerprintId < MIN_FINGERID || fingerprintId > MAX_FINGERID)
            throw new InvalidParameterException("invalid fingerprint id ");
        throwIfFail(nativeRemove(mJniContext, mCallback, user, fingerprintId));
    }

    /**
     * Removes by user name instead of by fingerprint id; unlike the two-argument overload, this
     * one rejects a null or empty name.
     */
    public void remove(String userName) throws QfpException {
        Log.d(TAG, "remove request");
        if (userName == null || userName.isEmpty())
            throw new InvalidParameterException("invalid name");
        throwIfFail(nativeRemoveUser(mJniContext, mCallback, userName));
    }

    public void runFullCalibration(int deviceId) throws QfpException {
        Log.d(TAG, "run full calibration...");
        // Device ids start at MIN_DEVICE_ID (0), so 0 is valid and only negative ids are rejected.
        if (deviceId < MIN_DEVICE_ID)
            throw new InvalidParameterException("invalid device id");
        throwIfFail(nativeRunFullCalibration(mJniContext, deviceId));
    }

    public void runRealtimeCalibration(int deviceId) throws QfpException {
        Log.d(TAG, "run realtime calibration...");
        if (deviceId < MIN_DEVICE_ID)
            throw new InvalidParameterException("invalid device id");
        throwIfFail(nativeRunRealtimeCalibration(mJniContext, deviceId));
    }

    public FrameworkInfo getFrameworkInfo() throws QfpException {
        Log.d(TAG, "get framework info...");
        // NOTE: Must make an array to have C++ return a value
        int[][] version = new int[1][0];
        String[] capabilities = new String[1];

        // If the native call leaves version[0] untouched, FrameworkInfo gets the empty placeholder
        // array rather than null.
        throwIfFail(nativeOpenFramework(mJniContext, version, capabilities));

        FrameworkInfo ret = new FrameworkInfo(version[0], capabilities[0]);
        Log.d(TAG, "Capabilities: " + ret.mCapabilities);
        return ret;
    }

    // may return empty list if no devices are available
    public List<DeviceInfo> getDevices() throws QfpException {
        int index = 0;
        Log.d(TAG, "get device list...");

        int[][] id = new int[1][0];
        String[][] vendor = new String[1][0];
        String[][] model = new String[1][0];
        int[][] ppi = new int[1][0];
        int[][] width = new int[1][0];
        int[][] height = new int[1][0];
        int[][] rolled_enabled = new int[1][0];

        // Each output is a one-element holder whose inner array starts empty; the loop below reads
        // the same index from all seven inner arrays.
        throwIfFail(nativeEnumDevices(mJniContext, id, vendor, model, ppi, width, height, rolled_enabled));
        final ArrayList<DeviceInfo> ret = new ArrayList<>();
        // The loop length comes from id[0] alone, so the other six inner arrays must be at least
        // that long. If id[0] stays empty, the loop never runs and an empty list is returned.
        for (index = 0; index < id[0].length; index++) {
            // the secure-environment flag is always reported as false here
            ret.add(new DeviceInfo(id[0][index], vendor[0][index], model[0][index], ppi[0][index],
                    width[0][index], height[0][index], rolled_enabled[0][index] != 0, false));
        }
        return ret;
    }

    // may throw QfpException if enumeration fails
    // may return empty list if no enrollments exist
    public List<Enrollee> getEnrollments() throws QfpException {
        // NOTE: Must make an array to have C++ return a value
        String[][] enrollees = new String[1][0];

        throwIfFail(nativeEnumEnrollments(mJniContext, enrollees));
        final List<Enrollee> enrolleeList = new ArrayList<>();
        // Each returned string becomes one Enrollee; if enrollees[0] stays the empty placeholder,
        // an empty list is returned.
        for (final String enrollee : enrollees[0]) {
            // the secure-user flag is always reported as false here
            enrolleeList.add(new Enrollee(enrollee, false));
        }
        return enrolleeList;
    }

    public void RunTestCmd(int testcmd, byte[] testcmd_buffer_in, byte[] testcmd_buffer_out) throws QfpException
    {
        Log.d(TAG, "RunTestCmd...");
        // Both buffers are passed straight to native code and nothing is allocated here, so the
        // output capacity is whatever the caller supplies.
        throwIfFail(nativeRunDebugCommand(mJniContext, testcmd, testcmd_buffer_in, testcmd_buffer_out));
    }

    public void getAsicConfig(AsicConfiguration config)   throws QfpException
    {
        Log.d(TAG, "get ASIC config...");

        if (config == null)
        throw new InvalidParameterException("need valid config");
        // Only config.getContext() reaches native code, passed as a long, so the native side reads
        // or writes the configuration through that value.
        throwIfFail(nativeGetAsicConfig(mJniContext, config.getContext()));
    }

    public void setAsicConfig(AsicConfiguration config)   throws QfpException
    {
        Log.d(TAG, "set ASIC config...");

        if (config == null)
        throw new InvalidParameterException("need valid config");
        throwIfFail(nativeSetAsicConfig(mJniContext, config.getContext()));
    }

    public EnrollRecord GetEnrollRecord(Enrollee enrollee) throws QfpException {
        Log.d(TAG, "get enrollment record...");

        if (enrollee == null)
            throw new InvalidParameterException("null param");

        final String[] enrolleeId = new String[1];
        final long[] enrollmentDate = new long[1];
        String[][] fingers = new String[1][0];
        // database status of the enrollee
        int[] dbStatus = {0};

        // The lookup uses enrollee.mEnrolleeId, but the record built below uses the id the native
        // side returns in enrolleeId[0].
        throwIfFail(nativeRetrieveEnrollee(mJniContext, enrollee.mEnrolleeId, enrolleeId, enrollmentDate, fingers, dbStatus));
        List<Finger> fingerList = new ArrayList<Finger>();
        // The first finger is read for the log only when at least one exists, which avoids an
        // index error on an empty result.
        if (fingers[0].length > 0) {
            Log.d(TAG, "made native call. Got enrolleeId: " + enrolleeId[0] + " date: " + enrollmentDate[0] + " finger: " + fingers[0][0]);
            fingerList = CreateFingerList(fingers[0]);
        } else {
            Log.d(TAG, "made native call. Got enrolleeId: " + enrolleeId[0] + " date: " + enrollmentDate[0] + " No fingers for this enrollee");
        }
        // dbStatus[0] is still 0 if the native call did not set it.
        final EnrollRecord ret = new EnrollRecord(new Enrollee(enrolleeId[0], false), enrollmentDate[0], fingerList, dbStatus[0]);
        Log.d(TAG, "made return record");
        return ret;
    }

    /**
     * Each finger string must be a decimal integer: "3" becomes Finger(3), while a non-numeric
     * string throws NumberFormatException and aborts GetEnrollRecord.
     */
    private static List<Finger> CreateFingerList(String[] fingers)
    {
        List<Finger> fingerList = new ArrayList<Finger>();
        for (String finger : fingers)
        {
            int fingerId = Integer.parseInt(finger);
            fingerList.add(new Finger(fingerId));
        }
        return fingerList;
    }

    /**
     * These numeric values are what startCapture passes to nativeStartCapture.
     */
    public enum CaptureMode {
        FingerDetect(0),
        LivePreview(1);

        int mValue;

        CaptureMode(int value) {
            mValue = value;
        }
    }

    @SuppressWarnings("unused")
    public enum DebugProperty {
        DebugVersion("DEBUG_VERSION"),
        NumBackgrounds("NUM_BGS"),
        Background1("BG1"),
        Background2("BG2"),
        Background3("BG3"),
        Background4("BG4"),
        Background5("BG5"),
        Background6("BG6"),
        Background7("BG7"),
        Background8("BG8"),
        Background9("BG9"),
        NumForegrounds("NUM_FGS"),
        Foreground1("FG1"),
        Foreground2("FG2"),
        Foreground3("FG3"),
        Foreground4("FG4"),
        Foreground5("FG5"),
        Foreground6("FG6"),
        Foreground7("FG7"),
        Foreground8("FG8"),
        Foreground9("FG9"),
        NumProcs("NUM_PROCS"),
        Processed1("PROC1"),
        Processed2("PROC2"),
        Processed3("PROC3"),
        Processed4("PROC4"),
        Processed5("PROC5"),
        Processed6("PROC6"),
        Processed7("PROC7"),
        Processed8("PROC8"),
        Processed9("PROC9"),
        FinalImage("FINAL_IMAGE"),
        QfpConfig("QFP_CONFIG"),
        DeviceConfig("DEVICE_CONFIG"),
        IvvJson("IVV_JSON"),
        IvvUIJson("IVV_UI_JSON"),
        BGEBasis("BGE_BASIS");

        private final String debugPropertyName;

        DebugProperty(String debugPropertyName) {
            this.debugPropertyName = debugPropertyName;
        }

        /**
         * For example, getBackgroundN(3) returns Background3, while 0 or 10 throw
         * IllegalArgumentException; getForegroundN and getProcessedN follow the same mapping.
         */
        public static DebugProperty getBackgroundN(int n) {
            switch (n) {
                case 1:
                    return Background1;
                case 2:
                    return Background2;
                case 3:
                    return Background3;
                case 4:
                    return Background4;
                case 5:
                    return Background5;
                case 6:
                    return Background6;
                case 7:
                    return Background7;
                case 8:
                    return Background8;
                case 9:
                    return Background9;
                default:
                    throw new IllegalArgumentException("n must be in the range 1..9");
            }
        }

        public static DebugProperty getForegroundN(int n) {
            switch (n) {
                case 1:
                    return Foreground1;
                case 2:
                    return Foreground2;
                case 3:
                    return Foreground3;
                case 4:
                    return Foreground4;
                case 5:
                    return Foreground5;
                case 6:
                    return Foreground6;
                case 7:
                    return Foreground7;
                case 8:
                    return Foreground8;
                case 9:
                    return Foreground9;
                default:
                    throw new IllegalArgumentException("n must be in the range 1..9");
            }
        }

        public static DebugProperty getProcessedN(int n) {
            switch (n) {
                case 1:
                    return Processed1;
                case 2:
                    return Processed2;
                case 3:
                    return Processed3;
                case 4:
                    return Processed4;
                case 5:
                    return Processed5;
                case 6:
                    return Processed6;
                case 7:
                    return Processed7;
                case 8:
                    return Processed8;
                case 9:
                    return Processed9;
                default:
                    throw new IllegalArgumentException("n must be in the range 1..9");
            }
        }
    }

    public byte[] getDebugData(DebugProperty debugProperty) throws QfpException {
        if (debugProperty == null)
            throw new InvalidParameterException("property may not not be null");

        // result[0] starts as null and is returned as it is, so a successful call that stores
        // nothing gives the caller null.
        final byte[][] result = new byte[1][];
        throwIfFail(nativeGetDebugData(mJniContext, debugProperty.debugPropertyName, result));
        return result[0];
    }

    public int getDebugDataInt(DebugProperty debugProperty) throws QfpException {
        final byte[] data = getDebugData(debugProperty);
        // Exactly four bytes are required; a null result from getDebugData throws
        // NullPointerException here instead.
        if (data.length != 4)
            throw new InvalidParameterException("property must specify an integer property");

        // interpret as little endian
        return (data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
    }

    public String getDebugDataString(DebugProperty debugProperty) throws QfpException {
        final byte[] data = getDebugData(debugProperty);
        // The length stops at the first zero byte, or at the array end if there is none; for
        // example, {'a', 'b', 0, 'c'} decodes to "ab".
        int strLen = 0;
        while (strLen < data.length && data[strLen] != 0) {
            ++strLen;
        }

        return new String(getDebugData(debugProperty), 0, strLen, StandardCharsets.UTF_8);
    }

    @Override
    public void add(IFingerprintDebugListener l) {
        if (l == null)
            throw new InvalidParameterException("IFingerprintMatchListener is null");
        // Duplicates are allowed, so a listener added twice receives every event twice.
        mListeners.add(l);
        Log.v(TAG, "listener added: " + l.getDescription());
    }

    @Override
    public void remove(IFingerprintDebugListener listener) {
        if (listener == null) {
            throw new InvalidParameterException("IFingerprintMatchListener is null");
        }
        // Listeners are matched by equal getDescription values, not by identity, and only the
        // first match is removed. If nothing matches, the list is unchanged but the removal is
        // still logged.
        for (final Iterator<IFingerprintDebugListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            final IFingerprintDebugListener fpListener = iterator.next();
            if (fpListener.getDescription().equals(listener.getDescription())) {
                iterator.remove();
                break;
            }
        }
        Log.v(TAG, "listener removed: " + listener.getDescription());
    }

    public boolean isIvvEnabled() {
        return nativeIsIvvEnabled(mJniContext);
    }

    /**
     * Any nonzero rc throws, so a normal return always yields 0; disableIvv behaves the same way.
     */
    public int enableIvv() throws QfpException {
        int rc = nativeEnableIvv(mJniContext);
        throwIfFail(rc);
        return rc;
    }

    public int disableIvv() throws QfpException {
        int rc = nativeDisableIvv(mJniContext);
        throwIfFail(rc);
        return rc;
    }

    /**
     * Only 0 counts as success; any other code, negative ones included, becomes QfpException(rc)
     * with that code.
     */
    protected void throwIfFail(int rc) throws QfpException {
        if (rc != 0) {
            Log.d(TAG, "QFP failure: " + rc);
            throw new QfpException(rc);
        }
    }

    /**
     * Listeners run in the order they were added, on the thread that delivers the JNI callback; a
     * listener that throws stops the ones after it from being notified.
     */
    protected void notifyListeners(int width, int height, byte[] imageData) {
        for (final Iterator<IFingerprintDebugListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            final IFingerprintDebugListener l = iterator.next();
            l.onCapture(width, height, imageData);
        }
    }

    protected void notifyListeners(int error) {
        for (final Iterator<IFingerprintDebugListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            final IFingerprintDebugListener l = iterator.next();
            l.onError(error);
        }
    }

    protected void notifyListeners(int status, byte[] data) {
        for (final Iterator<IFingerprintDebugListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            final IFingerprintDebugListener l = iterator.next();
            l.onStatus(status, data);
        }
    }

    /**
     * JniCallback.onMatched routes here, passing its first argument as fingerprintId.
     */
    protected void notifyListeners(int fingerprintId, String userName, byte[] imageData) {
        for (final Iterator<IFingerprintDebugListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            final IFingerprintDebugListener l = iterator.next();
            l.onMatched(fingerprintId, userName, imageData);
        }
    }

    /**
     * This and the two notifyListenersRemove methods carry distinct names or parameter types, so
     * they do not collide with the notifyListeners overloads above.
     */
    protected void notifyListenersEnroll(int remaining, int fingerprintId, byte[] data) {
        for (final Iterator<IFingerprintDebugListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            final IFingerprintDebugListener l = iterator.next();
            l.onEnrolled(remaining, fingerprintId, data);
        }
    }

    protected void notifyListenersRemove(String user) {
        for (final Iterator<IFingerprintDebugListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            final IFingerprintDebugListener l = iterator.next();
            l.onRemoved(user);
        }
    }

    protected void notifyListenersRemove(int fingerprintId) {
        for (final Iterator<IFingerprintDebugListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            final IFingerprintDebugListener l = iterator.next();
            l.onRemoved(fingerprintId);
        }
    }

    protected void notifyListenersCaptureDebugData(final String[] keys, final byte[][] bytes) {
        // keys and bytes are parallel arrays, and bytes must be at least as long as keys; for a
        // duplicate key, the later value wins.
        final Map<String, byte[]> debugData = new ArrayMap<>(keys.length);
        for (int ii = 0; ii < keys.length; ++ii) {
            debugData.put(keys[ii], bytes[ii]);
        }

        // All listeners share one read-only view of the map, so none can add or replace entries;
        // the byte arrays themselves are not copied.
        final Map<String, byte[]> debugDataUnmodifiable = Collections.unmodifiableMap(debugData);
        for (final Iterator<IFingerprintDebugListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            final IFingerprintDebugListener listener = iterator.next();
            listener.onCaptureDebugData(debugDataUnmodifiable);
        }
    }

    @Override
    public void finalize() {
        close();
    }

    @Override
    public void close() {
        // The guard and the zeroing mean repeated close calls, or finalize after close, reach
        // nativeClose only once.
        if (mJniContext != 0) {
            nativeClose(mJniContext);
        }
        mJniContext = 0;
    }

    // native methods
    private native long nativeOpen();

    private native void nativeClose(long context);

    private native int nativeStartCapture(long context, IDebugCallback callback, int mode);

    private native int nativeStopCapture(long context);

    private native int nativeEnroll(long context, IDebugCallback callback, int timeoutMs, String userName);

    private native int nativeStartListening(long context, IDebugCallback callback, String user);

    private native int nativeStopListening(long context);

    private native int nativeRemove(long context, IDebugCallback callback, String user, int fingerprintId);

    private native int nativeRemoveUser(long context, IDebugCallback callback, String user);

    private native int nativeRunDebugCommand(long context, int testcmd, byte[] testcmd_buffer_in, byte[] testcmd_buffer_out);

    private native int nativeGetDebugData(long context, String propertyName, byte[][] data);

    private native int nativeEnumEnrollments(long context, String[][] enrollees);

    private native int nativeOpenFramework(long context, int[][] version, String[] capabilities);

    private native int nativeEnumDevices(long context, int[][] id, String[][] vendor, String[][] model, int[][] ppi, int[][] width, int[][] height, int[][] rolledSupported);

    private native int nativeRunFullCalibration(long context, int deviceId);

    private native int nativeRunRealtimeCalibration(long context, int deviceId);

    private native int nativeRetrieveFingerprint(long context, String user, int fingerId, byte[] outFinger);

    private native int nativeSaveFingerprint(long context, String user, int fingerId, byte[] finger);

    private native int nativeRetrieveEnrollee(long context, String enrolleeIdIn, String[] enrolleeIdOut, long[] outDate, String[][] outFingers, int[] db_status);

    private native int nativeSaveEnrollRecord(long context, String enrolleeId, long time, byte[] enrollRecords);

    private native boolean nativeIsIvvEnabled(long context);

    private native int nativeEnableIvv(long context);

    private native int nativeDisableIvv(long context);

    private native int nativeGetAsicConfig(long context, long config);

    private native int nativeSetAsicConfig(long context, long config);

    /**
     * These are the methods the native side calls back on the object passed to the asynchronous
     * requests; JniCallback implements all of them.
     */
    public interface IDebugCallback {
        void onCaptured(int quality, int index, byte[] data);

        void onError(int error);

        void onStatus(int status, byte[] data);

        void onEnrolled(int remaining, int fingerId, byte[] data);

        void onMatched(int score, String user, byte[] data);

        void onRemoved(int fingerId);

        void onRemoved(String user);

        void onCaptureDebugData(String[] keys, byte[][] debugData);
    }

    // nested class for handling JNI callbacks
    private class JniCallback implements IDebugCallback {
        /**
         * Overload resolution sends quality and mode to notifyListeners(int, int, byte[]), so they
         * arrive in the width and height parameters of onCapture.
         */
        public void onCaptured(int quality, int mode, byte[] data) {
            int size = data == null ? 0 : data.length;
            Log.d(TAG, "received capture callback data size:" + size);
            notifyListeners(quality, mode, data);
        }

        public void onError(int error) {
            Log.d(TAG, "received error: " + error);
            notifyListeners(error);
        }

        public void onStatus(int status, byte[] data) {
            Log.d(TAG, "received status: " + status);
            notifyListeners(status, data);
        }

        public void onEnrolled(int remaining, int fingerId, byte[] data) {
            int size = data == null ? 0 : data.length;
            Log.d(TAG, "received enroll callback data size:" + size);
            notifyListenersEnroll(remaining, fingerId, data);
        }

        /**
         * With arguments (int, String, byte[]), this resolves to the overload that calls
         * onMatched.
         */
        public void onMatched(int fingerindex, String user, byte[] data) {
            int size = data == null ? 0 : data.length;
            Log.d(TAG, "received enroll callback data size:" + size);
            notifyListeners(fingerindex, user, data);
        }

        public void onRemoved(int fingerId) {
            Log.d(TAG, "received remove for fingerprint id: " + fingerId);
            notifyListenersRemove(fingerId);
        }

        public void onRemoved(String user) {
            Log.d(TAG, "received remove for user: " + user);
            notifyListenersRemove(user);
        }

        /**
         * The raw parallel arrays are turned into a read-only map before listeners see them.
         */
        public void onCaptureDebugData(final String[] keys, final byte[][] bytes) {
            Log.d(TAG, "received post-capture debug data");
            notifyListenersCaptureDebugData(keys, bytes);
        }
    }
}
