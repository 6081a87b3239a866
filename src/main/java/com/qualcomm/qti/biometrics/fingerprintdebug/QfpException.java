/*
 * Checked exception whose mErrorCode holds the failing native return code, or 0 when it was built
 * from a message only.
 */
package com.qualcomm.qti.biometrics.fingerprintdebug;

public class QfpException extends Exception {
    private static final long serialVersionUID = 5792324901968632700L;
    public final int mErrorCode;

    public QfpException(String message) {
        super(message);
        mErrorCode = 0;
    }

    public QfpException(int errorCode) {
        super("error code " + errorCode);
        mErrorCode = errorCode;
    }
}
