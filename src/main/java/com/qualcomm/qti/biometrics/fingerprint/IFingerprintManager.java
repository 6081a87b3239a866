package com.qualcomm.qti.biometrics.fingerprint;

import android.os.RemoteException;

/**
* <h1>Fingerprint Manager interface</h1>
* This interface enables client to perform various fingerprint related task like enroll/match/remove fingerprint.
* This interface resides in same process which caller belongs to and this interface talks to QFP Service which is separate process
*/

public
interface IFingerprintManager {
	/**
	* <h1>Enroll fingerPrint</h1>
	* By calling this API, client starts fingerprint enrollment process.
	* Once fingerprint enrollment is successful, client will get notified
	* by calling onEnrolled function
	*
	* @param timeout_ms enrollment timeout value
	* @param listener enroll status listener
	* @throws RemoteException
	* @throws InvalidListenerException
	* @throws QFingerprintManager.QfpServiceException
	* @see IFingerprintManagerListener
	*/
	void enroll(int timeout_ms, IFingerprintManagerListener listener) throws RemoteException, QFingerprintManager.InvalidListenerException, QFingerprintManager.QfpServiceException;
	/**
	* <h1>Remove fingerPrint</h1>
	* By calling this API, client removes already enrolled specified finger print.
	* Once fingerprint removed successfully, client will get notified
	* by calling onRemoved function
	*
	* @param fingerprint_id fingerprint identifier to remove
	* @param listener removal status listener
	* @throws RemoteException
	* @throws InvalidListenerException
	* @throws QFingerprintManager.QfpServiceException
	* @see IFingerprintManagerListener
	*/
	void remove(int fingerprint_id, IFingerprintManagerListener listener) throws RemoteException, QFingerprintManager.InvalidListenerException, QFingerprintManager.QfpServiceException;

	/**
	* <h1>Match fingerPrint if already enrolled</h1>
	* By calling this API, client start fingerprint matching operation.
	* Once fingerprint matching is completed, client will get notified
	* by calling either onMatched or onError function
	*
	* @param timeout_ms matching timeout value
	* @param listener match result status listener
	* @throws RemoteException
	* @throws InvalidListenerException
	* @throws QFingerprintManager.QfpServiceException
	* @see IFingerprintMatchListener
	*/
	void match(int timeout_ms, IFingerprintMatchListener listener) throws RemoteException, QFingerprintManager.InvalidListenerException, QFingerprintManager.QfpServiceException;

	/**
	* <h1>Match anyFingerPrint against all enrolled fingerprints</h1>
	* By calling this API, client start fingerprint matching operation with respect to
	* all enrolled fingerprints. Once fingerprint matching is completed, client will 
	* get notified
	* by calling either onMatched or onError function
	*
	* @param timeout_ms matching timeout value
	* @param listener match result status listener
	* @throws RemoteException
	* @throws InvalidListenerException
	* @throws QFingerprintManager.QfpServiceException
	* @see IFingerprintMatchListener
	*/
	void matchAny(int timeout_ms, IFingerprintMatchListener listener) throws RemoteException, QFingerprintManager.InvalidListenerException, QFingerprintManager.QfpServiceException;

	/**
	* <h1>Cancel any on-going fingerprint operation</h1>
	* By calling this API, client cancels any on-going fingerprint operation
	* like enroll/match/remove. This API must be called in context of client specific
	* fingerprint operation
	*
	* @throws RemoteException
	* @throws QFingerprintManager.QfpServiceException
	*/
	void cancel() throws RemoteException, QFingerprintManager.QfpServiceException;

	/**
	* <h1>Enable finger Coordinate event from fingerprint device for specified key</h1>
	* This API is used to enable finger coordinate event only.
	* For enabling click event this API must be called
	*
	* @param code keycode value for fingerprint key click
	* @throws RemoteException
	* @throws QFingerprintManager.QfpServiceException
	*/
	void enableFingerEvent(int code) throws RemoteException, QFingerprintManager.QfpServiceException;

	/**
	* <h1>Disable finger event from fingerprint device</h1>
	* This API is used to disable finger event.
	* This API must be called for disabllng finger event
	*
	* @throws RemoteException
	* @throws QFingerprintManager.QfpServiceException
	*/
	void disableFingerEvent() throws RemoteException, QFingerprintManager.QfpServiceException;

	/**
	* <h1>Enable fingerprint liveness detection</h1>
	* This API is used to enable/disable liveness feature.
	* This API is effective only when specified authentication
	* token is validated successfully on fingerprint device
	* @param token authentication token
	* @param enabled enable/disable liveness feature
	*
	* @throws RemoteException
	* @throws QFingerprintManager.QfpServiceException
	*/
	void setLivenessEnabled(byte[] token, boolean enabled) throws RemoteException, QFingerprintManager.QfpServiceException;

	/**
	* <h1>Get fingerprint liveness detection state</h1>
	* This API is used to get currently set liveness feature response
	* This API is effective only when specified authentication
	* token is validated successfully on fingerprint device
	* @param token authentication token
	*
	* @throws RemoteException
	* @throws QFingerprintManager.QfpServiceException
	*/
	boolean getLivenessEnabled(byte[] token) throws RemoteException, QFingerprintManager.QfpServiceException;
}
