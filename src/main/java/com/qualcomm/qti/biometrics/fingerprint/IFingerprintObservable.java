/*
 * Declares overloaded add and remove methods for registering manager listeners and match
 * listeners.
 */
package com.qualcomm.qti.biometrics.fingerprint;

public
interface IFingerprintObservable {
	public void add(IFingerprintManagerListener listener);
	public void remove(IFingerprintManagerListener listener);
	public void add(IFingerprintMatchListener listener);
	public void remove(IFingerprintMatchListener listener);
}
