package com.qualcomm.qti.biometrics.fingerprint;

import java.util.EventListener;

/**
* <h1>Fingerprint Match interface</h1>
* This interface used for getting result of fingerprint result match
* and used to notify any error occurred during fingerprint operation.
* Any caller interested in client specific fingerprint matching operation
* can implement this interface and pass to Fingerprint manager interface to 
* have fingerprint operation result
*
*/

public
interface IFingerprintMatchListener extends EventListener {
	/**
	 * QFingerprintManager calls these from service callbacks and logs, rather than rethrows, any
	 * exception they throw.
	 */
	public void onMatched(int fid, String username);
	public void onError(int error);
  public void onStatus(int code, byte[] data);
  public String getDescription();
}
