package com.qualcomm.qti.biometrics.fingerprintdebug;

/**
 * A registration interface for {@link IFingerprintDebugListener}.
 *
 * @see IFingerprintDebugListener
 */
public interface IFingerprintDebugObservable {

    /**
     * Registers a listener, which remove later takes out again.
     */
    void add(IFingerprintDebugListener listener);

    /**
     * Removes a previously added listener.
     *
     * @param listener The listener to be removed.
     */
    void remove(IFingerprintDebugListener listener);
}
