/*
 * Stand-in for the HAL type of the same name (vendor.qti.hardware.fingerprint@1.0), which only
 * the device image has. The screens name it in a callback signature and read none of its fields.
 */
package vendor.qti.hardware.fingerprint.V1_0;

public final class CaptureDebugData {
}
