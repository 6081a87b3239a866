/*
 * Stand-in for the HAL callback interface of the same name (vendor.qti.hardware.fingerprint@1.0):
 * the methods the screens implement. Stub is the base class they extend.
 */
package vendor.qti.hardware.fingerprint.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface IQtiExtendedFingerprintCallback {
    void onEnroll(String user, int fingerId, int remaining) throws RemoteException;

    void onEnumerate(String user, int fingerId, int remaining) throws RemoteException;

    void onMatch(int status, String user, long authenticatorId, ArrayList<Byte> result,
                 ArrayList<Byte> hardwareAuthToken) throws RemoteException;

    void onRemove(String user, int fingerId) throws RemoteException;

    void onRemoveUser(String user) throws RemoteException;

    void onError(int error) throws RemoteException;

    void onStatus(int status, ArrayList<Byte> extStatus) throws RemoteException;

    /**
     * Delivers one frame: the count of sub-image records, the size of the buffer in bytes, and
     * the records themselves as FullImage.parseBuffer reads them.
     */
    void onCapture(int numRecords, int bufferSize, ArrayList<Byte> image) throws RemoteException;

    void onCaptureDebugData(ArrayList<CaptureDebugData> captureDebugData) throws RemoteException;

    /**
     * Empty here, while the HIDL-generated Stub extends android.os.HwBinder and supplies the
     * binder plumbing for its subclasses.
     */
    abstract class Stub implements IQtiExtendedFingerprintCallback {
    }
}
