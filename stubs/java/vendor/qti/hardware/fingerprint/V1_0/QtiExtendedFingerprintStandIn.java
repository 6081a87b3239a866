/*
 * Stand-in for the fingerprint sensor behind the vendor HAL IQtiExtendedFingerprint, a device
 * that is not rebuilt here. It is plain, but every answer is worked out from the frame the sensor
 * sees, the templates folder and the parameters set on it. Settings (environment variables):
 *   QFP_SENSOR_IMAGE  a binary PGM (P5, 8-bit) that the sensor sees; without it, a generated frame
 *   QFP_TEMPLATE_DIR  the folder of template<N>.pgm target templates
 *                     (default /system/etc/stargate/image_quality/templates)
 * getConfigValue("NTD") names <java.io.tmpdir>/qfp-noise-test, where each noise run leaves a new
 * subfolder and noise_test.pgm.
 */
package vendor.qti.hardware.fingerprint.V1_0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

/**
 * Calls here run in the caller's own process and thread, with no binder transaction, whereas the
 * real HIDL interface is reached through a generated proxy to a separate service.
 */
final class QtiExtendedFingerprintStandIn implements IQtiExtendedFingerprint {
    static final QtiExtendedFingerprintStandIn INSTANCE = new QtiExtendedFingerprintStandIn();

    private static final int SUCCESS = 0, FAILURE = 1, NOT_FOUND = 2, INVALID = 22;
    private static final int CMD_CLOSE_FRAMEWORK = 116, CMD_TEST = 119;
    private static final int TEST_NOISE = 0x12, TEST_ROLLING_NOISE = 0x3E, TEST_DEBUG = 0x40,
            TEST_TEMPLATE_IMAGE = 60;
    private static final int NOISE_NUM_SCANS = 45, OTP_TYPE_ID = 0x49, ROLLING_HIST_LEN = 0x7B,
            NOISE_TBG_STATUS = 122, ROLLING_TBG_ON = 0x90;
    private static final short MFG_SENSOR_ID = 100;
    /** Debug control ids the sensor's calibration debug test knows: a 4-bit field. */
    private static final int DEBUG_CONTROLS = 16;

    private final Map<Integer, String> params = new HashMap<>();
    private final AtomicInteger scans = new AtomicInteger();
    private final int width, height;
    private final byte[] frame;
    private volatile boolean frameworkOpen = true;
    private Thread capture;

    private QtiExtendedFingerprintStandIn() {
        String path = System.getenv("QFP_SENSOR_IMAGE");
        Object[] pgm = path == null ? null : readPgm(new File(path));
        if (pgm == null) {
            pgm = generatedFrame();
        }
        width = (Integer) pgm[0];
        height = (Integer) pgm[1];
        frame = (byte[]) pgm[2];
    }

    /** A ridge pattern, the same one the device library stand-in generates. */
    private static Object[] generatedFrame() {
        int w = 184, h = 64;
        byte[] data = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double v = 128 + 60 * Math.sin(2 * Math.PI * (x + 0.35 * y) / 9.0)
                        + 8 * Math.sin(2 * Math.PI * y / 23.0);
                data[y * w + x] = (byte) Math.max(0, Math.min(255, Math.round(v)));
            }
        }
        return new Object[] {w, h, data};
    }

    /** Reads a binary 8-bit PGM as {width, height, pixels}; null when it is not one. */
    static Object[] readPgm(File file) {
        try {
            byte[] b = Files.readAllBytes(file.toPath());
            if (b.length < 2 || b[0] != 'P' || b[1] != '5') {
                return null;
            }
            int[] pos = {2};
            int w = token(b, pos), h = token(b, pos), max = token(b, pos);
            int start = pos[0] + 1;
            if (w <= 0 || h <= 0 || max != 255 || b.length < start + w * h) {
                return null;
            }
            return new Object[] {w, h, Arrays.copyOfRange(b, start, start + w * h)};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int token(byte[] b, int[] pos) {
        while (Character.isWhitespace(b[pos[0]]) || b[pos[0]] == '#') {
            if (b[pos[0]] == '#') {
                while (b[pos[0]] != '\n') pos[0]++;
            }
            pos[0]++;
        }
        int v = 0;
        while (Character.isDigit(b[pos[0]])) {
            v = v * 10 + (b[pos[0]++] - '0');
        }
        return v;
    }

    private static double mean(byte[] image) {
        double sum = 0;
        for (byte v : image) sum += v & 0xff;
        return sum / image.length;
    }

    /** Spatial standard deviation of an image: the ridge signal. */
    private static double signal(byte[] image) {
        double m = mean(image), sum = 0;
        for (byte v : image) sum += ((v & 0xff) - m) * ((v & 0xff) - m);
        return Math.sqrt(sum / image.length);
    }

    /** Read noise of one scan: brighter frames are noisier, the tone burst adds more. */
    private double noiseSigma(boolean toneBurst) {
        return (1.5 + mean(frame) / 128.0) * (toneBurst ? 1.6 : 1.0);
    }

    /** One scan: the frame plus fresh read noise. */
    private double[] scan(double sigma) {
        Random random = new Random(scans.incrementAndGet());
        double[] s = new double[frame.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = (frame[i] & 0xff) + random.nextGaussian() * sigma;
        }
        return s;
    }

    /**
     * Takes numScans scans and returns the pixels' temporal standard deviation; the last scan's
     * deviation from the mean, amplified, goes into image when one is given.
     */
    private double temporalNoise(int numScans, boolean toneBurst, byte[] image) {
        double[] sum = new double[frame.length], sumSq = new double[frame.length], last = null;
        for (int n = 0; n < numScans; n++) {
            last = scan(noiseSigma(toneBurst));
            for (int i = 0; i < last.length; i++) {
                sum[i] += last[i];
                sumSq[i] += last[i] * last[i];
            }
        }
        double variance = 0;
        for (int i = 0; i < frame.length; i++) {
            double m = sum[i] / numScans;
            variance += Math.max(0, sumSq[i] / numScans - m * m);
            if (image != null) {
                image[i] = (byte) Math.max(0, Math.min(255, Math.round(128 + 8 * (last[i] - m))));
            }
        }
        return Math.sqrt(variance / frame.length);
    }

    private int intParam(int id, int fallback) {
        try {
            return Integer.parseInt(params.get(id).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private int serial() {
        Adler32 adler = new Adler32();
        adler.update(frame);
        return (int) (adler.getValue() & 0x7fffffff);
    }

    private static ArrayList<Byte> toList(ByteBuffer buffer) {
        ArrayList<Byte> list = new ArrayList<>(buffer.position());
        for (int i = 0; i < buffer.position(); i++) list.add(buffer.get(i));
        return list;
    }

    private static ByteBuffer reply(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static boolean writePgm(File file, int w, int h, byte[] data) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(("P5 " + w + " " + h + " 255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private File noiseDir() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "qfp-noise-test");
        dir.mkdirs();
        return dir;
    }

    @Override
    public int testInit() {
        return frameworkOpen ? SUCCESS : FAILURE;
    }

    @Override
    public int testDeinit() {
        return SUCCESS;
    }

    @Override
    public synchronized int testParamSet(int param, String value) {
        params.put(param, value);
        return SUCCESS;
    }

    @Override
    public String getConfigValue(String key) {
        return "NTD".equals(key) ? noiseDir().getPath() : "";
    }

    @Override
    public synchronized ArrayList<Byte> processRequest(ArrayList<Byte> request) {
        ByteBuffer in = reply(request.size());
        for (Byte b : request) in.put(b);
        in.flip();
        int command = in.remaining() >= 4 ? in.getInt() : -1;
        if (command == CMD_CLOSE_FRAMEWORK) {
            int status = frameworkOpen ? SUCCESS : FAILURE;
            cancel();
            frameworkOpen = false;
            return toList(reply(4).putInt(status));
        }
        int test = command == CMD_TEST && in.remaining() >= 4 ? in.getInt() : -1;
        switch (test) {
            case TEST_NOISE: {
                int numScans = Math.max(2, intParam(NOISE_NUM_SCANS, 50));
                byte[] image = new byte[frame.length];
                double tbOff = temporalNoise(numScans, false, image);
                double tbOn = "1".equals(params.get(NOISE_TBG_STATUS)) ? temporalNoise(numScans, true, null) : 0;
                File run = new File(noiseDir(), "noise_" + System.currentTimeMillis() + "_" + scans.get());
                boolean saved = run.mkdirs() && writePgm(new File(run, "noise_test.pgm"), width, height, image)
                        && writePgm(new File(noiseDir(), "noise_test.pgm"), width, height, image);
                return toList(reply(20).putInt(saved ? SUCCESS : FAILURE).putDouble(tbOn).putDouble(tbOff));
            }
            case TEST_ROLLING_NOISE: {
                int histLen = Math.max(2, intParam(ROLLING_HIST_LEN, 6));
                double noise = temporalNoise(histLen, "1".equals(params.get(ROLLING_TBG_ON)), null);
                return toList(reply(8).putInt(SUCCESS).putInt((int) Math.round(noise * 1000)));
            }
            case TEST_DEBUG: {
                int control = in.remaining() >= 4 ? in.getInt() : -1;
                boolean known = control >= 0 && control < DEBUG_CONTROLS && frameworkOpen;
                return toList(reply(4).putInt(known ? SUCCESS : INVALID));
            }
            case TEST_TEMPLATE_IMAGE: {
                int id = in.remaining() >= 4 ? in.getInt() : -1;
                String dir = System.getenv("QFP_TEMPLATE_DIR");
                if (dir == null) dir = "/system/etc/stargate/image_quality/templates";
                Object[] pgm = readPgm(new File(dir, "template" + id + ".pgm"));
                if (pgm == null) {
                    return toList(reply(4).putInt(NOT_FOUND));
                }
                byte[] data = (byte[]) pgm[2];
                int quality = (int) Math.round(signal(data));
                return toList(reply(22 + data.length).putInt(SUCCESS).putShort((short) id)
                        .putInt((Integer) pgm[0]).putInt((Integer) pgm[1]).putInt(data.length)
                        .putInt(quality).put(data));
            }
            default:
                return toList(reply(4).putInt(INVALID));
        }
    }

    /**
     * The frame as the screens receive it: the enhancement level stretches the contrast around
     * the mean, and the two halves go out as two sub-image records.
     */
    private ArrayList<Byte> records(int enhancementLevel) {
        double[] s = scan(noiseSigma(false));
        double m = mean(frame), gain = 1 + Math.max(0, enhancementLevel) / 4.0;
        int top = height / 2;
        ByteBuffer out = reply(2 * 64 + frame.length);
        for (int part = 0; part < 2; part++) {
            int y0 = part == 0 ? 0 : top, rows = part == 0 ? top : height - top;
            out.putShort((short) width).putShort((short) rows).putShort((short) 8).putShort((short) 500)
                    .putInt(0).putInt(width * rows).putLong(0).putLong(scans.get())
                    .putInt(1).putInt(width / 2).putInt(height / 2).putInt(0).putInt(y0)
                    .putInt(width).putInt(height).putInt(0);
            for (int i = y0 * width; i < (y0 + rows) * width; i++) {
                out.put((byte) Math.max(0, Math.min(255, Math.round(m + (s[i] - m) * gain))));
            }
        }
        return toList(out);
    }

    @Override
    public int startCapture(IQtiExtendedFingerprintCallback callback, int enhancementLevel) {
        if (!frameworkOpen || callback == null) {
            return FAILURE;
        }
        cancel();
        Thread thread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    ArrayList<Byte> image = records(enhancementLevel);
                    callback.onCapture(2, image.size(), image);
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // cancel() ends the capture
            } catch (Exception e) {
                System.err.println("qfp stand-in: capture callback failed: " + e);
            }
        }, "qfp-capture");
        thread.setDaemon(true);
        synchronized (this) {
            capture = thread;
        }
        thread.start();
        return SUCCESS;
    }

    @Override
    public int cancel() {
        Thread thread;
        synchronized (this) {
            thread = capture;
            capture = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return SUCCESS;
    }

    @Override
    public FrameworkInfo getFrameworkInfo() {
        frameworkOpen = true;
        return new FrameworkInfo();
    }

    @Override
    public int bgeBinsExpiration(int maxBins) {
        return frameworkOpen && maxBins > 0 ? SUCCESS : FAILURE;
    }

    @Override
    public int bgeCalibration() {
        // The background is the frame's mean; a frame with no ridge contrast cannot be calibrated.
        return frameworkOpen && signal(frame) > 0 ? SUCCESS : FAILURE;
    }

    @Override
    public DigitalTestResult testDigital() {
        DigitalTestResult result = new DigitalTestResult();
        result.status = frameworkOpen ? SUCCESS : FAILURE;
        result.asicSerialNo = serial();
        return result;
    }

    /** OTP values the sensor holds: 1 cover-glass SNR, 2 cover-glass SNR with the tone burst, 3 bare SNR. */
    @Override
    public synchronized OtpTestResult getOtpValue() {
        OtpTestResult result = new OtpTestResult();
        result.status = SUCCESS;
        switch (intParam(OTP_TYPE_ID, -1)) {
            case 1:
                result.otpVal = signal(frame) / noiseSigma(false);
                break;
            case 2:
                result.otpVal = signal(frame) / noiseSigma(true);
                break;
            case 3:
                result.otpVal = signal(frame) / 1.5;
                break;
            default:
                result.status = NOT_FOUND;
        }
        return result;
    }

    @Override
    public FieldMfgFormat getMfgValue(short fieldId) {
        FieldMfgFormat result = new FieldMfgFormat();
        result.status = fieldId == MFG_SENSOR_ID ? SUCCESS : NOT_FOUND;
        result.mfgValue = fieldId == MFG_SENSOR_ID ? String.format("QFS%08X", serial()) : "";
        return result;
    }
}
