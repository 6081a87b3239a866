/*
 * Replaces MainActivity's static HAL service field with a java.lang.reflect.Proxy that logs each
 * call and then either returns a set answer or forwards the call to the real service. Tests read
 * calls and fill answers on the test thread while screens call the HAL from other threads, so both
 * collections are thread-safe.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprint;

/**
 * Puts a recorder between the screens and the HAL service that MainActivity hands out. A method
 * named in answers returns that value instead, or throws it if it is a Throwable.
 */
final class HalSpy {
    /**
     * Entries read like "testParamSet[73, 1]": the method name plus Arrays.toString of the
     * arguments, or the name alone when there are none.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Keyed by method name only, so one answer covers every argument list and overload of that
     * name.
     */
    static final Map<String, Object> answers = Collections.synchronizedMap(new HashMap<>());

    private HalSpy() {
    }

    static void install() throws Exception {
        calls.clear();
        answers.clear();
        IQtiExtendedFingerprint service = MainActivity.getQtiExtendedFingerpintService();
        // An installed proxy is kept; wrapping it again would log every call twice.
        if (Proxy.isProxyClass(service.getClass())) {
            return;
        }
        // set is called with a null target, so the field must be static.
        Field field = MainActivity.class.getDeclaredField("mQtiExtendedFingerprint");
        field.setAccessible(true);
        field.set(null, Proxy.newProxyInstance(HalSpy.class.getClassLoader(),
                new Class<?>[] {IQtiExtendedFingerprint.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    if (answers.containsKey(method.getName())) {
                        Object answer = answers.get(method.getName());
                        if (answer instanceof Throwable) throw (Throwable) answer;
                        return answer;
                    }
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping the cause lets the service's own exception, such as
                        // RemoteException, reach the screen instead of InvocationTargetException.
                        throw e.getCause();
                    }
                }));
    }
}
