/*
 * Loads a binary greyscale PGM file into an ARGB Bitmap, and writes raw grey samples out in the
 * same format. getBitmapFromPgm reads the whole file through readPgmFile and takes the width and
 * height from the text header. It then passes the bytes and the header length to
 * convertPgmStringToBitmap, which turns one byte per pixel into an opaque grey colour. Empty files
 * and I/O errors give null rather than an exception.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PgmImage{
    /**
     * Pixels are read row by row starting at offset headerLen, so the array needs at least
     * headerLen + width*height bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    static Bitmap convertPgmStringToBitmap(final byte [] pgmAsString, final int width, final int height, final int headerLen) {
        final int []pixels = new int[width*height];

        int colorValue;
        int i=0;
        byte sample;

        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                sample = pgmAsString[headerLen+i];
                colorValue = sample & 0xFF;  //PGM files are always greyscale
                // The mask maps the signed byte to 0..255, and that value is copied into red,
                // green and blue under full alpha, so sample 0x80 becomes 0xFF808080.
                pixels[i] = 0xff000000 | colorValue << 16 | colorValue << 8 | colorValue;
                i++;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static byte [] readPgmFile(final File pgmFile) throws IOException {
        final InputStream is = new FileInputStream(pgmFile);
        final long len = pgmFile.length();
        // A file whose length can't index a Java array, or an empty file, gives null instead of a
        // buffer.
        if (len > Integer.MAX_VALUE || len == 0)
        { // File is empty or too long to be read
            is.close();
            return null;
        }
        final byte[] bytesLocal = new byte[(int)len];

        // Read in the bytes
        int offset=0;
        int numRead;
        try {
            // read may return fewer bytes than requested, so the loop runs until the buffer is
            // full or read returns -1 at end of stream.
            while (offset < bytesLocal.length && (numRead = is.read(bytesLocal,
                    offset, bytesLocal.length - offset)) >= 0)
                offset += numRead;
        } catch (IOException e) {
            is.close();
            throw e;
        }
        // The stream ended before the length that File.length reported.
        if (offset < bytesLocal.length)
        {
            is.close();
            throw new IOException("Could not completely read file "
                    + pgmFile.getName());
        }
        is.close();
        return bytesLocal;
    }

    public static Bitmap getBitmapFromPgm(final String filename){
        try {
            final File pgmFile = new File(filename);

            final byte []bytesLocal = readPgmFile(pgmFile);
            if (bytesLocal == null) return null;

            final String strLocal = new String(bytesLocal);
            final String pgmHeaderSplitMark = " 255\n";
            final String [] splitPgm = strLocal.split(pgmHeaderSplitMark);
            // The header is the text before the first " 255\n". For "P5 64 32 255\n", splitPgm[0]
            // is "P5 64 32", which gives width 64 and height 32, and the pixel offset is 8 + 5 =
            // 13.
            final String []splitHeader = splitPgm[0].split(" ");
            final int imageWidth = Integer.valueOf(splitHeader[1]);
            final int imageHeight = Integer.valueOf(splitHeader[2]);

            return convertPgmStringToBitmap(bytesLocal, imageWidth, imageHeight, (splitPgm[0] + pgmHeaderSplitMark).length());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes width*height grey samples as a binary PGM with the header "P5 <w> <h> 255\n" that
     * getBitmapFromPgm reads. False when data is missing or short, or the file can't be written.
     */
    public static boolean writePGM(final String filename, final int width, final int height, final byte[] data) {
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) return false;
        // try-with-resources closes the stream even when a write throws.
        try (OutputStream os = new FileOutputStream(filename)) {
            os.write(("P5 " + width + " " + height + " 255\n").getBytes());
            os.write(data, 0, width * height);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
