package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprint;

/** Puts a recorder between the screens and the HAL service that MainActivity hands out. */
final class HalSpy {
    static final List<String> calls = new CopyOnWriteArrayList<>();

    private HalSpy() {
    }

    static void install() throws Exception {
        calls.clear();
        IQtiExtendedFingerprint service = MainActivity.getQtiExtendedFingerpintService();
        if (Proxy.isProxyClass(service.getClass())) {
            return;
        }
        Field field = MainActivity.class.getDeclaredField("mQtiExtendedFingerprint");
        field.setAccessible(true);
        field.set(null, Proxy.newProxyInstance(HalSpy.class.getClassLoader(),
                new Class<?>[] {IQtiExtendedFingerprint.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }
}
