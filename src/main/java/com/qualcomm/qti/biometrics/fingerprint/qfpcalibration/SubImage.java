/*
 * Holds a rectangle of sensor image bytes together with its size, its scan offset and the size of
 * the whole sensor. Every value is set once in the constructor and has no setter. Note the
 * constructor order: data comes before the sensor size.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

public class SubImage {
    private int width;
    private int height;
    private int scanX;
    private int scanY;
    private int sensorWidth;
    private int sensorHeight;
    private byte[] data;

    public SubImage(int width, int height, int scanX, int scanY, byte[] data, int sensorWidth, int sensorHeight) {
        this.width = width;
        this.height = height;
        this.scanX = scanX;
        this.scanY = scanY;
        this.data = data;
        this.sensorWidth = sensorWidth;
        this.sensorHeight = sensorHeight;
    }

    public int getSensorWidth() {
        return sensorWidth;
    }

    public int getSensorHeight() {
        return sensorHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScanX() {
        return scanX;
    }

    public int getScanY() {
        return scanY;
    }

    /**
     * Returns the stored array itself, so any change a caller makes to it is seen by this object.
     */
    public byte[] getData() {
        return data;
    }

}
