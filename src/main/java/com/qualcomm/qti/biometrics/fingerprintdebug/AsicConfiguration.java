/*
 * Exposes a sensor configuration held by native code in the qfp-service library as typed Java
 * getters and setters. The constructor obtains a native handle stored in context, and finalize
 * releases it. The numeric accessors pass that handle with a Key ordinal to nativeGetValue or
 * nativeSetValue. Float settings travel as integers scaled by 1000. The register list is one flat
 * run of entries, each flagged as 8-bit or 32-bit, and its length is the numRegs value.
 */
package com.qualcomm.qti.biometrics.fingerprintdebug;

import java.util.HashMap;
import java.util.Map;

public class AsicConfiguration {

    static {
        // Runs once when the class initialises, so the library is loaded before any native method
        // is called.
        System.loadLibrary("qfp-service");
    }

    /**
     * Holds the handle returned by nativeCtor. finalize sets it back to 0 after nativeDtor.
     */
    private long context = 0;
    /**
     * Fixed-point factor for float settings, so three decimal places survive a round trip through
     * the native integer.
     */
    private final float scaling = 1000.0F;

    public AsicConfiguration() {
        context = nativeCtor();
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native object. The field is then cleared so the stale handle isn't passed
        // again.
        nativeDtor(context);
        context = 0;
        super.finalize();
    }

    public String getSensorType() {
        return nativeGetSensorType(context);
    }

    public void setSensorType(String type) {
        nativeSetSensorType(context, type);
    }

    public int getScanWidth() {
        return getIntValue(Key.scanWidth);
    }

    public void setScanWidth(int value) {
        setIntValue(Key.scanWidth, value);
    }

    public int getScanHeight() {
        return getIntValue(Key.scanHeight);
    }

    public void setScanHeight(int value) {
        setIntValue(Key.scanHeight, value);
    }

    public float getSettleTime() {
        return getFloatValue(Key.settleTime);
    }

    public void setSettleTime(float value) {
        setFloatValue(Key.settleTime, value);
    }

    public float getT20VV() {
        return getFloatValue(Key.t20VV);
    }

    public void setT20VV(float value) {
        setFloatValue(Key.t20VV, value);
    }

    public float getT20VI() {
        return getFloatValue(Key.t20VI);
    }

    public void setT20VI(float value) {
        setFloatValue(Key.t20VI, value);
    }

    public float getvGateV() {
        return getFloatValue(Key.vGateV);
    }

    public void setvGateV(float value) {
        setFloatValue(Key.vGateV, value);
    }

    public float getvGateI() {
        return getFloatValue(Key.vGateI);
    }

    public void setvGateI(float value) {
        setFloatValue(Key.vGateI, value);
    }

    public float getvLogicV() {
        return getFloatValue(Key.vLogicV);
    }

    public void setvLogicV(float value) {
        setFloatValue(Key.vLogicV, value);
    }

    public float getvLogicI() {
        return getFloatValue(Key.vLogicI);
    }

    public void setvLogicI(float value) {
        setFloatValue(Key.vLogicI, value);
    }

    public float getApV() {
        return getFloatValue(Key.apV);
    }

    public void setApV(float value) {
        setFloatValue(Key.apV, value);
    }

    public float getApI() {
        return getFloatValue(Key.apI);
    }

    public void setApI(float value) {
        setFloatValue(Key.apI, value);
    }

    public float getDresetvV() {
        return getFloatValue(Key.dresetvV);
    }

    public void setDresetvV(float value) {
        setFloatValue(Key.dresetvV, value);
    }

    public float getDresetvI() {
        return getFloatValue(Key.dresetvI);
    }

    public void setDresetvI(float value) {
        setFloatValue(Key.dresetvI, value);
    }

    public float getRbiasV1() {
        return getFloatValue(Key.rbiasV1);
    }

    public void setRbiasV1(float value) {
        setFloatValue(Key.rbiasV1, value);
    }

    public float getRbiasV2() {
        return getFloatValue(Key.rbiasV2);
    }

    public void setRbiasV2(float value) {
        setFloatValue(Key.rbiasV2, value);
    }

    public float getRbiasV3() {
        return getFloatValue(Key.rbiasV3);
    }

    public void setRbiasV3(float value) {
        setFloatValue(Key.rbiasV3, value);
    }

    public float getRbiasV4() {
        return getFloatValue(Key.rbiasV4);
    }

    public void setRbiasV4(float value) {
        setFloatValue(Key.rbiasV4, value);
    }

    public float getDbiasV1() {
        return getFloatValue(Key.dbiasV1);
    }

    public void setDbiasV1(float value) {
        setFloatValue(Key.dbiasV1, value);
    }

    public float getDbiasV2() {
        return getFloatValue(Key.dbiasV2);
    }

    public void setDbiasV2(float value) {
        setFloatValue(Key.dbiasV2, value);
    }

    public float getDbiasV3() {
        return getFloatValue(Key.dbiasV3);
    }

    public void setDbiasV3(float value) {
        setFloatValue(Key.dbiasV3, value);
    }

    public float getDbiasV4() {
        return getFloatValue(Key.dbiasV4);
    }

    public void setDbiasV4(float value) {
        setFloatValue(Key.dbiasV4, value);
    }

    public float getTbgFreq() {
        return getFloatValue(Key.tbgFreq);
    }

    public void setTbgFreq(float value) {
        setFloatValue(Key.tbgFreq, value);
    }

    public boolean isTbgEnable() {
        // setTbgEnable stores the int 1 or 0. Reading it through getFloatValue gives 0.001 or 0,
        // and any nonzero result counts as enabled.
        return getFloatValue(Key.tbgEnable) != 0;
    }

    public void setTbgEnable(boolean value) {
        setIntValue(Key.tbgEnable, value ? 1 : 0);
    }

    public int getNumRows() {
        return getIntValue(Key.numRows);
    }

    public void setNumRows(int value) {
        setIntValue(Key.numRows, value);
    }

    public int getSensorBias() {
        return getIntValue(Key.sensorBias);
    }

    public void setSensorBias(int value) {
        setIntValue(Key.sensorBias, value);
    }

    public float getAdcMidRange() {
        return getFloatValue(Key.adcMidRange);
    }

    public void setAdcMidRange(float value) {
        setFloatValue(Key.adcMidRange, value);
    }

    public float getRangeGateDelay() {
        return getFloatValue(Key.rangeGateDelay);
    }

    public void setRangeGateDelay(float value) {
        setFloatValue(Key.rangeGateDelay, value);
    }

    public float getRangeGateWidth() {
        return getFloatValue(Key.rangeGateWidth);
    }

    public void setRangeGateWidth(float value) {
        setFloatValue(Key.rangeGateWidth, value);
    }

    public int getPulseCount() {
        return getIntValue(Key.pulseCount);
    }

    public void setPulseCount(int value) {
        setIntValue(Key.pulseCount, value);
    }

    public Map<Integer, Long> getEightBitRegs() {
        return getRegs(false);
    }

    /**
     * setRegs rewrites the whole list, so the current 32-bit registers are read first to keep them
     * while only the 8-bit group is replaced. setThirtyTwoBitRegs does the same for the 8-bit
     * group.
     */
    public void setEightBitRegs(Map<Integer, Long> value) {
        setRegs(value, getThirtyTwoBitRegs());
    }

    public Map<Integer, Long> getThirtyTwoBitRegs() {
        return getRegs(true);
    }

    public void setThirtyTwoBitRegs(Map<Integer, Long> value) {
        setRegs(getEightBitRegs(), value);
    }

    /**
     * Package-private access to the native handle for other classes in this package. It is 0 once
     * finalized.
     */
    long getContext() {
        return context;
    }

    // Private
    private enum Key {
        scanWidth,
        scanHeight,
        settleTime,
        t20VV,
        t20VI,
        vGateV,
        vGateI,
        vLogicV,
        vLogicI,
        apV,
        apI,
        dresetvV,
        dresetvI,
        rbiasV1,
        rbiasV2,
        rbiasV3,
        rbiasV4,
        dbiasV1,
        dbiasV2,
        dbiasV3,
        dbiasV4,
        tbgFreq,
        tbgEnable,
        numRows,
        sensorBias,
        adcMidRange,
        rangeGateDelay,
        rangeGateWidth,
        pulseCount,
        numRegs
    }

    private float getFloatValue(Key key) {
        // The stored integer is divided by 1000, so a stored 2500 reads as 2.5.
        return getIntValue(key) / scaling;
    }

    private void setFloatValue(Key key, float value) {
        // The cast truncates toward zero: 0.0025 scales to about 2.5, is stored as 2 and reads
        // back as 0.002. Scaled values outside the int range saturate at Integer.MIN_VALUE or
        // MAX_VALUE.
        setIntValue(key, (int)(value * scaling));
    }

    private int getIntValue(Key key) {
        return nativeGetValue(context, key.ordinal());
    }

    private void setIntValue(Key key, int value) {
        nativeSetValue(context, key.ordinal(), value);
    }

    private Map<Integer, Long> getRegs(boolean is32bits) {
        Map<Integer, Long> ret = new HashMap<Integer, Long>();
        int numRegs = getIntValue(Key.numRegs);
        // These one-element arrays act as out-parameters. After each nativeGetReg call, index 0
        // holds that entry's width flag, register number and value.
        int[] entryIs32bit = new int[1];
        int[] reg = new int[1];
        long[] val = new long[1];
        for (int pos = 0; pos < numRegs; pos++) {
            nativeGetReg(context, pos, entryIs32bit, reg, val);
            // Only entries whose width flag matches the requested group are kept. If a register
            // number appears twice in a group, the later position overwrites the earlier one in
            // the map.
            if ((entryIs32bit[0] != 0) == is32bits) {
                ret.put(reg[0], val[0]);
            }
        }
        return ret;
    }

    private void setRegs(Map<Integer, Long> eightBitRegs, Map<Integer, Long> thirtyTwoBitRegs) {
        // The count is written before the entries. For example, three 8-bit and two 32-bit
        // registers set numRegs to 5, with the 8-bit entries at positions 0-2 and the 32-bit ones
        // at 3-4. Order within each group follows the map's iteration order.
        setIntValue(Key.numRegs, eightBitRegs.size() + thirtyTwoBitRegs.size());
        int pos = 0;
        for (Map.Entry<Integer, Long> entry : eightBitRegs.entrySet()) {
            nativeSetReg(context, pos++, 0, entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Integer, Long> entry : thirtyTwoBitRegs.entrySet()) {
            nativeSetReg(context, pos++, 1, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Creates the native configuration object. The returned value is the handle kept in context.
     */
    private native long nativeCtor();

    private native void nativeDtor(long context);

    private native String nativeGetSensorType(long context);

    private native void nativeSetSensorType(long context, String type);

    private native int nativeGetValue(long context, int key);

    private native void nativeSetValue(long context, int key, int value);

    private native void nativeGetReg(long context, int pos, int[] is32bit, int[] reg, long[] val);

    /**
     * setRegs passes is32bit as 0 for the 8-bit group and 1 for the 32-bit group.
     */
    private native void nativeSetReg(long context, int pos, int is32bit, int reg, long val);
}
