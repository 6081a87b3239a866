/*
 * Decodes a little-endian buffer of sub-image records into SubImage objects and pastes them into
 * one full sensor image. parseBuffer appends to the list held by the instance and returns that
 * same list. createGreyImage builds a flat background of the requested size, and fillSubImages
 * copies each sub-image's pixels into it at the sub-image's scan position.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class FullImage {

    private static final String TAG = FullImage.class.getSimpleName();
    private ArrayList<SubImage> subImages = new ArrayList<>();

    public FullImage(){ }

    public ArrayList<SubImage> getSubImages() {
        return subImages;
    }

    public void addSubImages(SubImage subImage){
        subImages.add(subImage);
    }

    /**
     * Each record is a 64-byte header (four shorts, two ints, two longs and eight ints) followed
     * by dataSize pixel bytes, so a record with dataSize 400 takes 464 bytes. The pixel bytes are
     * read even when the record is skipped, which keeps the next header aligned. A buffer too
     * short for numOfImages records makes the reads throw BufferUnderflowException.
     */
    public ArrayList<SubImage> parseBuffer(int numOfImages, byte[] data){
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (int imgCount = 0; imgCount < numOfImages; ++imgCount) {
            short subImageWidth = buf.getShort();
            short subImageHeight = buf.getShort();
            short bitDepth = buf.getShort();
            short ppi = buf.getShort();
            int format = buf.getInt();
            int dataSize = buf.getInt();
            long dataPointer = buf.getLong();
            long id = buf.getLong();
            int touchValid = buf.getInt();
            int touchX = buf.getInt();
            int touchY = buf.getInt();
            int scanX = buf.getInt();
            int scanY = buf.getInt();
            int sensorWidth = buf.getInt();
            int sensorHeight = buf.getInt();
            int startOffset = buf.getInt();
            byte[] subImageData = new byte[dataSize];
            buf.get(subImageData);

            // Records with a zero or negative size field are read past but not kept.
            if(subImageWidth > 0 && subImageHeight > 0 && dataSize > 0 && sensorWidth > 0 && sensorHeight > 0) {
                SubImage subImage = new SubImage(subImageWidth, subImageHeight, scanX, scanY, subImageData, sensorWidth, sensorHeight);
                subImages.add(subImage);
                Log.d(TAG, "subImageWidth "  + subImageWidth + "," +
                        "subImageHeight " + subImageHeight + "," +
                        "bitDepth " + bitDepth + "," +
                        "ppi " + ppi + "," +
                        "format " + format + "," +
                        "dataSize " + dataSize + "," +
                        "dataPointer" + dataPointer + "," +
                        "id " + id + "," +
                        "touchValid " + touchValid + "," +
                        "touchX " + touchX + "," +
                        "touchY " + touchY + "," +
                        "scanX " + scanX + "," +
                        "scanY " + scanY + "," +
                        "sensorHeight " + sensorHeight + "," +
                        "sensorWidth " + sensorWidth);
            }
        }
        // Results accumulate across calls, since the list is never cleared.
        return subImages;
    }

    public byte[] createGreyImage(int width, int height){
        byte[] fullImage = new byte[width*height];
        // The byte -128 is 128 when read as unsigned, the middle of the range 0 to 255.
        for(int i=0; i<width*height; i++)
            fullImage[i] = (byte)-128;
        return  fullImage;
    }

    public void fillSubImages(byte[] fullImage, ArrayList<SubImage> subImages) {
        for (SubImage subImage : subImages) {
            int j = 0;
            for (int scanY = subImage.getScanY(); scanY < subImage.getScanY() + subImage.getHeight(); scanY++) {
                for (int scanX = subImage.getScanX(); scanX < subImage.getScanX() + subImage.getWidth(); scanX++, j++) {
                    // Pixels are row-major, with the first sub-image's sensor width as the stride:
                    // with width 100, a pixel at scan position (10, 2) lands at index 2*100+10 =
                    // 210. j walks the sub-image data in the same row-major order. An empty list
                    // skips the loop, so get(0) is never reached.
                    fullImage[scanY * subImages.get(0).getSensorWidth() + scanX] = subImage.getData()[j];
                }
            }
        }
    }
}
