/*
 * Stand-in for the vendor HAL interface vendor.qti.hardware.fingerprint@1.0::IQtiExtendedFingerprint,
 * which only the device image has: the calls the screens make. getService() hands out the
 * stand-in sensor service, QtiExtendedFingerprintStandIn.
 */
package vendor.qti.hardware.fingerprint.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface IQtiExtendedFingerprint {
    /**
     * Always returns the same shared instance here, while the HIDL-generated getService looks the
     * service up through the hardware service manager.
     */
    static IQtiExtendedFingerprint getService() throws RemoteException {
        return QtiExtendedFingerprintStandIn.INSTANCE;
    }

    int testInit() throws RemoteException;

    int testDeinit() throws RemoteException;

    int testParamSet(int param, String value) throws RemoteException;

    String getConfigValue(String key) throws RemoteException;

    ArrayList<Byte> processRequest(ArrayList<Byte> request) throws RemoteException;

    int startCapture(IQtiExtendedFingerprintCallback callback, int enhancementLevel) throws RemoteException;

    int cancel() throws RemoteException;

    FrameworkInfo getFrameworkInfo() throws RemoteException;

    int bgeBinsExpiration(int maxBins) throws RemoteException;

    int bgeCalibration() throws RemoteException;

    DigitalTestResult testDigital() throws RemoteException;

    OtpTestResult getOtpValue() throws RemoteException;

    FieldMfgFormat getMfgValue(short fieldId) throws RemoteException;
}
