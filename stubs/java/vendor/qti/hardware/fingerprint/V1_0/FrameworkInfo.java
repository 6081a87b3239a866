/*
 * Stand-in for the HAL type of the same name (vendor.qti.hardware.fingerprint@1.0). The screens
 * only check that the service returns one.
 */
package vendor.qti.hardware.fingerprint.V1_0;

public final class FrameworkInfo {
}
