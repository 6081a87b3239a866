/*
 * Covers saving grey frames as PGM files and reading them back as Bitmaps, and assembling one
 * frame from a buffer of sub-image records. The PGM tests write into a TemporaryFolder, which
 * JUnit deletes after each test. The record test builds little-endian records by hand, parses them
 * with FullImage, lays them onto a grey frame and compares every byte.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedFrameReadsBackAsTheSameGreyPixels() throws Exception {
        // The bytes are a 3 by 2 frame in row-major order: row 0 is 0, 64, 128 and row 1 is 255,
        // 10, 20.
        byte[] data = {0, 64, (byte) 128, (byte) 255, 10, 20};
        String file = new File(folder.getRoot(), "frame.pgm").getPath();

        assertTrue(PgmImage.writePGM(file, 3, 2, data));
        Bitmap bitmap = PgmImage.getBitmapFromPgm(file);

        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        // Pixel (2,0) is byte 128 = 0x80, which reads back as opaque grey 0xff808080; (2,1) is 20
        // = 0x14, which gives 0xff141414.
        assertEquals(0xff808080, bitmap.getPixel(2, 0));
        assertEquals(0xffffffff, bitmap.getPixel(0, 1));
        assertEquals(0xff141414, bitmap.getPixel(2, 1));
    }

    @Test
    public void framesThatCannotBeSavedOrReadAreRefused() throws Exception {
        String file = new File(folder.getRoot(), "short.pgm").getPath();
        // Five bytes cannot fill 3 × 2 = 6 pixels, a parent folder that does not exist cannot be
        // written, and an empty file gives no bitmap.
        assertFalse(PgmImage.writePGM(file, 3, 2, new byte[5]));
        assertFalse(PgmImage.writePGM(new File(folder.getRoot(), "no/such/dir.pgm").getPath(), 1, 1, new byte[1]));
        assertNull(PgmImage.getBitmapFromPgm(folder.newFile("empty.pgm").getPath()));
    }

    /**
     * Writes one record: a 64-byte header (four shorts, two ints, two longs and eight ints)
     * followed by w × h pixel bytes, all set to fill. scanX and scanY place the record in the
     * frame.
     */
    private static void record(ByteBuffer buf, int w, int h, int scanX, int scanY, int sensorW, int sensorH, byte fill) {
        buf.putShort((short) w).putShort((short) h).putShort((short) 8).putShort((short) 500)
                .putInt(0).putInt(w * h).putLong(0).putLong(1)
                .putInt(1).putInt(0).putInt(0).putInt(scanX).putInt(scanY)
                .putInt(sensorW).putInt(sensorH).putInt(0);
        for (int i = 0; i < w * h; i++) buf.put(fill);
    }

    @Test
    public void subImageRecordsFillOneFrameAndEmptyRecordsAreDropped() {
        // Capacity is three 64-byte headers plus 4 + 0 + 2 pixel bytes, which matches the three
        // records exactly.
        ByteBuffer buf = ByteBuffer.allocate(3 * 64 + 4 + 2).order(ByteOrder.LITTLE_ENDIAN);
        record(buf, 2, 2, 1, 0, 4, 3, (byte) 7);
        // A zero-width record has no pixels and is expected to be dropped, so only two sub-images
        // come back.
        record(buf, 0, 2, 0, 0, 4, 3, (byte) 0);
        record(buf, 2, 1, 0, 2, 4, 3, (byte) 9);

        FullImage image = new FullImage();
        ArrayList<SubImage> subImages = image.parseBuffer(3, buf.array());
        // The 4 × 3 frame starts with every byte at grey 128.
        byte[] frame = image.createGreyImage(4, 3);
        image.fillSubImages(frame, subImages);

        assertEquals(2, subImages.size());
        byte g = (byte) 128;
        // With index y × 4 + x, the 2 × 2 record at (1,0) sets columns 1 and 2 of rows 0 and 1 to
        // 7, and the 2 × 1 record at (0,2) sets columns 0 and 1 of row 2 to 9. Every other byte
        // stays 128.
        assertArrayEquals(new byte[] {g, 7, 7, g, g, 7, 7, g, 9, 9, g, g}, frame);
    }
}
