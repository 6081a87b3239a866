package com.qualcomm.qti.biometrics.fingerprint;

import java.util.EventListener;

/**
* <h1>Fingerprint Manager listener interface</h1>
* This interface used for result of fingerprint operation like enroll, remove etc.
* Any caller interested in client specific fingerprint operation
* can implement this interface and pass to Fingerprint manager interface to 
* have fingerprint operation result
*
*/

public
interface IFingerprintManagerListener extends EventListener {
	/**
	 * QFingerprintManager calls these from service callbacks; any exception thrown here is logged
	 * and dropped, not passed back to the service.
	 */
	public void onEnrolled(int fid, int remaining);
	public void onRemoved(int fid);
	public void onError(int error);
  public void onStatus(int code, byte[] data);
  public String getDescription();
}
