package com.qualcomm.qti.biometrics.fingerprint;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.qti.biometrics.fingerprint.service.IFingerprintService;
import com.qualcomm.qti.biometrics.fingerprint.service.IFingerprintServiceCallback;

import java.security.InvalidParameterException;
import java.util.StringTokenizer;

/**
* <h1>Fingerprint Manager class</h1>
* This is main class which used for fingerprint related task like enroll/match/remove.
* This class will interact with QFP Service which is separate process
*/
public
class QFingerprintManager implements IFingerprintManager, AutoCloseable 
{
	private final String TAG = "qfp-sdk";
	/**
	 * Enroll and match timeouts must lie in 2000..30000 ms inclusive; anything outside throws
	 * InvalidParameterException before any service call.
	 */
	private static final int MAX_ENROLL_TIMEOUT_MS = 30 * 1000;
	private static final int MAX_MATCH_TIMEOUT_MS = 30 * 1000;
	private static final int MIN_MATCH_TIMEOUT_MS = 2 * 1000;
	/**
	 * Equal to Integer.MAX_VALUE, so the upper id check never rejects; only ids below 1 fail.
	 */
	private static final int MAX_FINGERID = Integer.MAX_VALUE;
	private static final int MIN_FINGERID = 1;
	/**
	 * getService sleeps this many ms between polls, up to MAX_WAIT_MS_FOR_SERVICE: 5000 / 10 gives
	 * at most 500 polls.
	 */
	private static final int WAIT_INTERVAL_FOR_SERVICE = 10;
	private static final int MAX_WAIT_MS_FOR_SERVICE = 5000;

	private final Context mContext;
	private volatile IFingerprintService mService = null;
	private boolean mIsBound = false;
	private ComponentName mComponent = null;
	private static final int MIN_ENROLL_TIMEOUT_MS = 2 * 1000;
	/**
	 * Adapts service callbacks to exactly one client listener; the constructor used decides which
	 * field is set, and the other stays null.
	 */
	class ServiceListener extends IFingerprintServiceCallback.Stub {
		private IFingerprintManagerListener mMgrListener = null;
		private IFingerprintMatchListener mMatchListener = null;

		/**
		 * Null is rejected, so whichever field this sets is non-null for the object's lifetime.
		 */
		public ServiceListener(IFingerprintManagerListener listener) throws InvalidListenerException {
			if (listener == null) {
				throw new InvalidListenerException("caller must register listener");
			}
			mMgrListener = listener;
		}

		public ServiceListener(IFingerprintMatchListener listener) throws InvalidListenerException {
			if (listener == null) {
				throw new InvalidListenerException("caller must register listener");
			}
			mMatchListener = listener;
		}

		@Override public IBinder asBinder() { return super.asBinder(); }
		/**
		 * Exceptions from the client listener are logged and dropped. This includes the one raised
		 * when the match field is null because the object was built for a manager listener.
		 */
		@Override public void onMatched(int fid, String username) throws RemoteException {
			try {
			mMatchListener.onMatched(fid, username);
			} catch (Exception e) { Log.e(TAG, e.getLocalizedMessage()); }
		}
		
		@Override public void onRemoved(int fid) throws RemoteException {
			try {
			mMgrListener.onRemoved(fid);
			} catch (Exception e) { Log.e(TAG, e.getLocalizedMessage()); }
		}
		
		@Override
		public void onError(int err) throws RemoteException {
			try {
				// Only one field is ever non-null, so the order of these checks does not change
				// which listener is called.
				if (mMgrListener != null) {
					mMgrListener.onError(err);
				} else if (mMatchListener != null) {
					mMatchListener.onError(err);
				}
			} catch (Exception e) { Log.e(TAG, e.getLocalizedMessage()); }
		}

		@Override
		public void onStatus(int code, byte[] data) throws RemoteException {
			try {
				if (mMgrListener != null) {
					mMgrListener.onStatus(code, data);
				} else if (mMatchListener != null) {
					mMatchListener.onStatus(code, data);
				}
			} catch (Exception e) { Log.e(TAG, e.getLocalizedMessage()); }
		}

		@Override
		public void onEnrolled(int fid, int remaining) throws RemoteException {
			try {
			mMgrListener.onEnrolled(fid, remaining);
			} catch (Exception e) { Log.e(TAG, e.getLocalizedMessage()); }
		}
	};
	
	/**
	* Defines IFingerprintManagerListener interface exception
	*/
	public
	class InvalidListenerException extends Exception {
		private static final long serialVersionUID = 7718639127201688508L;

		public InvalidListenerException() { super(); }
		public InvalidListenerException(String message) { super(message); }
	}
	
	/**
	* Defines QFP service process exception
	*/
	public
	class QfpServiceException extends Exception {
		private static final long serialVersionUID = -5289173181607529808L;
		
		public QfpServiceException() { super(); }
		public QfpServiceException(String message) { super(message); }
	}

	  /**
	  * <h1>Fingerprint Manager ctor</h1>
	  * 
	  * @param context parent application context for which we are interacting
	  * @throws Exception
	  */
	public QFingerprintManager(Context context) throws Exception {
		Log.d(TAG, "FingerprintManager ctor...");

		if (context == null) {
			throw new InvalidParameterException("Context is null");
		}

		mContext = context;

		Log.v(TAG, " *** HOST APP TARGET SDK *** " + mContext.getApplicationInfo().targetSdkVersion);

		// Start, then bind. mComponent is null if startService finds nothing, and mIsBound is
		// false if binding fails; getService reports each as QfpServiceException. The binder
		// itself arrives later, through mConnection.
		Intent li = new Intent(IFingerprintService.class.getName());
		li.setPackage(IFingerprintService.class.getPackage().getName());
		mComponent = mContext.startService(li);
		mIsBound = mContext.bindService(li, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Field initialisers run before the constructor body, so this is already set when bindService
	 * uses it.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// Delivered asynchronously on the main thread, while getService polls this volatile
				// field; a caller waiting on the main thread blocks the delivery itself.
				mService = IFingerprintService.Stub.asInterface(service);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "onServiceDisconnected: name: " + className);
			// Later calls poll again, for up to the full wait limit, until a reconnect sets the
			// binder.
			mService = null;
		}
	};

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
	@Override
	public synchronized
	void enroll(int timeout_ms, IFingerprintManagerListener listener)
            throws RemoteException,
			InvalidListenerException,
			QfpServiceException {
		// Like every public call here, this holds the manager lock through getService's wait of up
		// to about 5 s.
		Log.d(TAG, "enroll(" + timeout_ms + ")");
		if (timeout_ms < MIN_ENROLL_TIMEOUT_MS || timeout_ms > MAX_ENROLL_TIMEOUT_MS) {
			throw new InvalidParameterException("invalid timeout");
		}
		// getService runs before the ServiceListener is built, so with no service a null listener
		// yields QfpServiceException, not InvalidListenerException.
		getService().enroll(timeout_ms, new ServiceListener(listener));
	}
	
	/**
	* <h1>Remove fingerPrint</h1>
	* By calling this API, client removes already enrolled specified finger print.
	* Once fingerprint removed successfully, client will get notified
	* by calling onRemoved function
	*
	* @param fid fingerprint identifier to remove
	* @param listener removal status listener
	* @throws RemoteException
	* @throws InvalidListenerException
	* @throws QFingerprintManager.QfpServiceException
	* @see IFingerprintManagerListener
	*/
	@Override
	public synchronized
	void remove(int fid, IFingerprintManagerListener listener) 
            throws RemoteException,
			InvalidListenerException,
			QfpServiceException {
		Log.d(TAG, "remove(" + fid + ")");
		if (fid < MIN_FINGERID || fid > MAX_FINGERID) {
			throw new InvalidParameterException("invalid fingerprintId");
		}
		getService().remove(fid, new ServiceListener(listener));
	}
	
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
	@Override
	public synchronized
	void match(int timeout_ms, IFingerprintMatchListener listener)
            throws RemoteException,
			InvalidListenerException,
			QfpServiceException {
		Log.d(TAG, "match(" + timeout_ms + ")");
		if (timeout_ms < MIN_MATCH_TIMEOUT_MS || timeout_ms > MAX_MATCH_TIMEOUT_MS) {
			throw new InvalidParameterException("invalid timeout");
		}
		getService().match(timeout_ms, new ServiceListener(listener));
	}
	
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
	@Override
	public synchronized
	void matchAny(int timeout_ms, IFingerprintMatchListener listener)
             throws RemoteException,
			InvalidListenerException,
			QfpServiceException {
		Log.d(TAG, "matchAny(" + timeout_ms + ")");
		if (timeout_ms < MIN_MATCH_TIMEOUT_MS || timeout_ms > MAX_MATCH_TIMEOUT_MS) {
			throw new InvalidParameterException("invalid timeout");
		}
		getService().matchAny(timeout_ms, new ServiceListener(listener));
	}
	
	/**
	* <h1>Cancel any on-going fingerprint operation</h1>
	* By calling this API, client cancels any on-going fingerprint operation
	* like enroll/match/remove. This API must be called in context of client specific
	* fingerprint operation
	*
	* @throws RemoteException
	* @throws QFingerprintManager.QfpServiceException
	*/
	@Override
	public synchronized
	void cancel() throws RemoteException, QfpServiceException {
		Log.d(TAG, "cancel()");
		getService().cancel();
	}
	
	/**
	* <h1>Enable finger Coordinate event from fingerprint device for specified key</h1>
	* This API is used to enable finger coordinate event only.
	* For enabling click event this API must be called
	*
	* @param code keycode value for fingerprint key click
	* @throws RemoteException
	* @throws QFingerprintManager.QfpServiceException
	*/
	@Override
	public synchronized
	void enableFingerEvent(int code) throws RemoteException, QfpServiceException {
		Log.d(TAG, "enableFingerEvent()");
		getService().enableFingerEvent(code);
	}

	/**
	* <h1>Disable finger event from fingerprint device</h1>
	* This API is used to disable finger event.
	* This API must be called for disabllng finger event
	*
	* @throws RemoteException
	* @throws QFingerprintManager.QfpServiceException
	*/
	@Override
	public synchronized
	void disableFingerEvent() throws RemoteException, QfpServiceException {
		Log.d(TAG, "disableFingerEvent()");
		getService().disableFingerEvent();
	}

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
	@Override
	public synchronized
	void setLivenessEnabled(byte[] token, boolean enabled) throws RemoteException, QfpServiceException {
		// Unlike enroll and match, nothing is checked locally before the call.
		getService().setLivenessEnabled(token, enabled);
	}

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
	@Override
	public synchronized
	boolean getLivenessEnabled(byte[] token) throws RemoteException, QfpServiceException {
		return getService().getLivenessEnabled(token);
	}

	private
	IFingerprintService getService() throws QfpServiceException
	{
		// Counts sleep intervals, not elapsed time, so the real wait can exceed 5000 ms.
		int timeExp = 0;
		// Checked again on every call; a failed start or bind from the constructor is never
		// retried.
		if (mComponent == null) {
			throw new QfpServiceException("unable to start qfp service");
		}
		if (!mIsBound) {
			throw new QfpServiceException("unable to bind to qfp service");
		}

		// Poll until the service connection delivers the binder
		while (timeExp < MAX_WAIT_MS_FOR_SERVICE) {
			if (mService != null) {
				// The version check repeats on every call, costing two version() round trips each
				// time.
				if (!checkVersion(mService))
					throw new QfpServiceException("qfp service version not supported");
				return mService;
			}
			// An interrupt ends the wait and stays set for the caller.
			try {
				Thread.sleep(WAIT_INTERVAL_FOR_SERVICE);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			timeExp += WAIT_INTERVAL_FOR_SERVICE;
		}
		throw new QfpServiceException("qfp service not availbale");
	}
	
	/**
	 * Accepts a service whose leading dot-separated number is at least 1: "1.0" and "2" pass,
	 * "0.9" fails. A non-numeric first part throws NumberFormatException out of getService.
	 */
	private boolean checkVersion(IFingerprintService service) {
		try {
			Log.d(TAG, "qfp service version: " + service.version());
			StringTokenizer token = new StringTokenizer(service.version(), ".");
			if (token.countTokens() > 0) {
				String svcVersion = token.nextToken();
				if (Integer.parseInt(svcVersion) >= 1)
					return true;
			}
		} catch (RemoteException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return false;
	}

  /**
   * Runs close on the finalizer thread when the object is collected.
   */
  @Override 
  public void finalize() { close(); }

  /**
   * Only unbinds, once; the service started with startService in the constructor is not stopped
   * here.
   */
  @Override 
  public synchronized void close() {
    if (mIsBound) {
      mContext.unbindService(mConnection);
      mIsBound = false;
    }
  }
}
