package com.qualcomm.qti.biometrics.fingerprintdebug;

import java.util.Map;

/**
 * Debug interface callback.
 * <p>
 * Each function is called when a certain event occurs.
 *
 * @see IFingerprintDebugObservable
 */
public interface IFingerprintDebugListener {

    /**
     * Returns a description of this listener.
     */
    String getDescription();

    void onStatus(int acquiredInfo, byte[] bmp);

    void onEnrolled(int result, int groupId, byte[] token);

    void onMatched(int groupId, String userId, byte[] token);

    /**
     * The onRemoved overloads differ only by argument type: a String user id or an int finger id.
     */
    void onRemoved(String userId);

    void onRemoved(int fingerId);

    void onCapture(int fingerId, int quality, byte[] bmp);

    void onError(int errorNum);

    void onCaptureDebugData(Map<String, byte[]> data);
}
