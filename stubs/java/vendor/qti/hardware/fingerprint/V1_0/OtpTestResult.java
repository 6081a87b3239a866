/*
 * Stand-in for the HAL result type of the same name (vendor.qti.hardware.fingerprint@1.0), with
 * the fields the screens read.
 */
package vendor.qti.hardware.fingerprint.V1_0;

/**
 * Unlike the HIDL-generated struct, has no parcel, equals or hashCode methods.
 */
public final class OtpTestResult {
    public int status;
    public double otpVal;
}
