/*
 * Stand-in for the device library qfp-service, the fingerprint sensor's own native library,
 * which only the device has. It holds the natives that QFingerprintFtm, QFingerprintDebug and
 * AsicConfiguration call. The sensor is not rebuilt: every answer is worked out from the frame the
 * sensor sees and the parameters set on it.
 *
 * Setting (environment variable): QFP_SENSOR_IMAGE names a binary PGM (P5, 8-bit) that the sensor
 * sees; without it, a generated ridge pattern (the one the HAL stand-in generates too).
 *
 * Failures are negative errno codes: -EINVAL a bad argument, -ENODEV an unknown device id,
 * -ENODATA an unset parameter or calibration entry, -ENOENT an unknown user, finger or debug
 * property, -EPERM a test run before testInit, -ERANGE a result outside its TEST_*_LL/UL limits,
 * -ENOSPC no room for another enrollment.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define DEVICE_ID 1
#define MAX_PARAMS 1024
#define MAX_CAL 64
#define MAX_USERS 16
#define MAX_FINGERS 10
#define ENROLL_TOUCHES 3
#define NUM_KEYS 30 /* AsicConfiguration.Key, numRegs last */
#define KEY_SCAN_WIDTH 0
#define KEY_SCAN_HEIGHT 1
#define KEY_NUM_ROWS 23
#define KEY_SENSOR_BIAS 24
#define KEY_ADC_MID_RANGE 25
#define KEY_PULSE_COUNT 28
#define KEY_NUM_REGS 29

/* Parameter ids: ChangeParamsActivity's list position plus one, and MainActivity's constants. */
enum {
    TEST_TFT_START = 1, TEST_TFT_END, TEST_TFT_STEP, TEST_TFT_MEDIAN_LL, TEST_TFT_MEDIAN_UL,
    TEST_RX_START, TEST_RX_END, TEST_RX_STEP, TEST_RX_MEDIAN_LL, TEST_RX_MEDIAN_UL,
    TEST_TX_MEDIAN_LL, TEST_TX_MEDIAN_UL, TEST_NOISE_TBOFF_LL, TEST_NOISE_TBOFF_UL,
    TEST_NOISE_TBON_LL, TEST_NOISE_TBON_UL, TEST_IQ_LL, TEST_IQ_UL, TEST_TEMP_AMBIENT,
    TEST_DBIAS_START, TEST_DBIAS_END, TEST_DBIAS_STEP,
    TEST_SNR_LL = 29, TEST_SNR_UL = 30, TEST_DBIAS_BACKOFF = 32,
    TEST_TEMPERATURE_MAX = 40, TEST_NOISE_NUM_SCANS = 45,
    TEST_PSF_CROP = 60, TEST_PSF_CROP_X, TEST_PSF_CROP_Y, TEST_PSF_CROP_W, TEST_PSF_CROP_H
};

typedef struct {
    int is32;
    int reg;
    int64_t val;
} reg_t;

typedef struct {
    char type[64];
    int values[NUM_KEYS];
    reg_t *regs;
} asic_config_t;

typedef struct {
    char name[64];
    int fingers[MAX_FINGERS];
    int num_fingers;
    int64_t date_ms;
} user_t;

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static int width, height;
static unsigned char *frame;
static uint32_t scans;
static int initialized;
static char *params[MAX_PARAMS];
static char *cal_ids[MAX_CAL], *cal_data[MAX_CAL];
static int psf_calibrated;
static double psf_phase;
static user_t users[MAX_USERS];
static int num_users, next_finger_id = 1;
static int ivv_enabled, capturing;
static asic_config_t device_config;
static jlong next_handle = 1;

/* ---- the frame ---- */

static int pgm_token(const unsigned char *b, long n, long *pos) {
    while (*pos < n && (b[*pos] == ' ' || b[*pos] == '\t' || b[*pos] == '\r' || b[*pos] == '\n' || b[*pos] == '#')) {
        if (b[*pos] == '#')
            while (*pos < n && b[*pos] != '\n') (*pos)++;
        (*pos)++;
    }
    int v = 0;
    while (*pos < n && b[*pos] >= '0' && b[*pos] <= '9') v = v * 10 + (b[(*pos)++] - '0');
    return v;
}

static int load_pgm(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *b = malloc(n > 0 ? n : 1);
    int ok = n > 2 && fread(b, 1, n, f) == (size_t) n && b[0] == 'P' && b[1] == '5';
    fclose(f);
    long pos = 2;
    int w = ok ? pgm_token(b, n, &pos) : 0, h = ok ? pgm_token(b, n, &pos) : 0;
    int max = ok ? pgm_token(b, n, &pos) : 0;
    pos++;
    if (!ok || w <= 0 || h <= 0 || max != 255 || n < pos + (long) w * h) {
        free(b);
        return -1;
    }
    width = w;
    height = h;
    frame = malloc((size_t) w * h);
    memcpy(frame, b + pos, (size_t) w * h);
    free(b);
    return 0;
}

static void ensure_frame(void) {
    if (frame) return;
    const char *path = getenv("QFP_SENSOR_IMAGE");
    if (path && load_pgm(path) == 0) return;
    width = 184;
    height = 64;
    frame = malloc((size_t) width * height);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
            double v = 128 + 60 * sin(2 * M_PI * (x + 0.35 * y) / 9.0) + 8 * sin(2 * M_PI * y / 23.0);
            frame[y * width + x] = (unsigned char) fmax(0, fmin(255, round(v)));
        }
}

static double frame_mean(void) {
    double sum = 0;
    for (int i = 0; i < width * height; i++) sum += frame[i];
    return sum / (width * height);
}

/* Spatial standard deviation of the frame's columns x0..x1-1: the ridge signal. */
static double signal_of(int x0, int x1) {
    double sum = 0, sq = 0;
    int n = 0;
    for (int y = 0; y < height; y++)
        for (int x = x0; x < x1; x++, n++) {
            sum += frame[y * width + x];
            sq += (double) frame[y * width + x] * frame[y * width + x];
        }
    double m = sum / n;
    return sqrt(fmax(0, sq / n - m * m));
}

/* Read noise of one scan: brighter frames are noisier, the tone burst adds more. */
static double noise_sigma(int tone_burst) {
    return (1.5 + frame_mean() / 128.0) * (tone_burst ? 1.6 : 1.0);
}

static uint64_t rng_state;

static double gaussian(void) {
    rng_state = rng_state * 6364136223846793005ULL + 1442695040888963407ULL;
    double u1 = ((rng_state >> 11) + 1.0) / 9007199254740993.0;
    rng_state = rng_state * 6364136223846793005ULL + 1442695040888963407ULL;
    double u2 = (rng_state >> 11) / 9007199254740992.0;
    return sqrt(-2 * log(u1)) * cos(2 * M_PI * u2);
}

/* One scan: the frame plus fresh read noise. */
static void scan(double *out, double sigma) {
    rng_state = ++scans * 0x9E3779B97F4A7C15ULL;
    for (int i = 0; i < width * height; i++) out[i] = frame[i] + gaussian() * sigma;
}

/* Temporal standard deviation of the pixels over num_scans scans. */
static double temporal_noise(int num_scans, int tone_burst) {
    int n = width * height;
    double *s = malloc(sizeof(double) * n), *sum = calloc(n, sizeof(double)), *sq = calloc(n, sizeof(double));
    for (int k = 0; k < num_scans; k++) {
        scan(s, noise_sigma(tone_burst));
        for (int i = 0; i < n; i++) {
            sum[i] += s[i];
            sq[i] += s[i] * s[i];
        }
    }
    double var = 0;
    for (int i = 0; i < n; i++) {
        double m = sum[i] / num_scans;
        var += fmax(0, sq[i] / num_scans - m * m);
    }
    free(s);
    free(sum);
    free(sq);
    return sqrt(var / n);
}

static int cmp_int(const void *a, const void *b) {
    return *(const int *) a - *(const int *) b;
}

/* Median, standard deviation and 5th and 95th percentile of the frame shifted by offset. */
static void stats(int offset, int *median, int *stddev, int *q5, int *q95) {
    int n = width * height;
    int *v = malloc(sizeof(int) * n);
    double sum = 0, sq = 0;
    for (int i = 0; i < n; i++) {
        v[i] = frame[i] + offset;
        v[i] = v[i] < 0 ? 0 : v[i] > 255 ? 255 : v[i];
        sum += v[i];
        sq += (double) v[i] * v[i];
    }
    qsort(v, n, sizeof(int), cmp_int);
    double m = sum / n;
    *median = v[n / 2];
    *stddev = (int) lround(sqrt(fmax(0, sq / n - m * m)));
    *q5 = v[n * 5 / 100];
    *q95 = v[n * 95 / 100];
    free(v);
}

static uint32_t serial(void) {
    uint32_t a = 1, b = 0;
    for (int i = 0; i < width * height; i++) {
        a = (a + frame[i]) % 65521;
        b = (b + a) % 65521;
    }
    return ((b << 16) | a) & 0x7fffffff;
}

/* ---- parameters and calibration ---- */

static const char *param(int id) {
    return id >= 0 && id < MAX_PARAMS ? params[id] : NULL;
}

static int int_param(int id, int fallback) {
    const char *v = param(id);
    char *end;
    long r = v ? strtol(v, &end, 10) : 0;
    return v && *v && *end == 0 ? (int) r : fallback;
}

/* 0 when value lies within the limits set under ll and ul; an unset limit does not bound. */
static int check_limits(double value, int ll, int ul) {
    const char *lo = param(ll), *hi = param(ul);
    char *end;
    if (lo && *lo) {
        double l = strtod(lo, &end);
        if (*end == 0 && value < l) return -ERANGE;
    }
    if (hi && *hi) {
        double u = strtod(hi, &end);
        if (*end == 0 && value > u) return -ERANGE;
    }
    return 0;
}

static int cal_set(const char *id, const char *data) {
    int free_slot = -1;
    for (int i = 0; i < MAX_CAL; i++) {
        if (cal_ids[i] && strcmp(cal_ids[i], id) == 0) {
            free(cal_data[i]);
            cal_data[i] = strdup(data);
            return 0;
        }
        if (!cal_ids[i] && free_slot < 0) free_slot = i;
    }
    if (free_slot < 0) return -ENOSPC;
    cal_ids[free_slot] = strdup(id);
    cal_data[free_slot] = strdup(data);
    return 0;
}

static const char *cal_get(const char *id) {
    for (int i = 0; i < MAX_CAL; i++)
        if (cal_ids[i] && strcmp(cal_ids[i], id) == 0) return cal_data[i];
    return NULL;
}

/*
 * Sweeps a bias from start to end and keeps the one that brings the frame's median nearest the
 * middle of the ADC range; each bias step shifts the output by gain counts.
 */
static int bias_sweep(int start_id, int end_id, int step_id, int gain) {
    int start = int_param(start_id, 0), end = int_param(end_id, 63), step = int_param(step_id, 1);
    int best = start, best_dist = 1 << 30;
    if (step <= 0) return -1;
    for (int b = start; b <= end; b += step) {
        int median, sd, q5, q95;
        stats(gain * (b - 32), &median, &sd, &q5, &q95);
        if (abs(median - 128) < best_dist) {
            best_dist = abs(median - 128);
            best = b;
        }
    }
    return best;
}

/* Phase (radians) of the strongest ridge frequency in the crop window, and that frequency. */
static int ridge_phase(double *phase, double *frequency) {
    int x = 0, y = 0, w = width, h = height;
    if (int_param(TEST_PSF_CROP, 0) == 1) {
        x = int_param(TEST_PSF_CROP_X, 9);
        y = int_param(TEST_PSF_CROP_Y, 20);
        w = int_param(TEST_PSF_CROP_W, 162);
        h = int_param(TEST_PSF_CROP_H, 40);
    }
    if (x < 0 || y < 0 || w < 4 || h < 1 || x + w > width || y + h > height) return -EINVAL;
    double *s = malloc(sizeof(double) * width * height), *profile = calloc(w, sizeof(double));
    scan(s, noise_sigma(0));
    for (int r = y; r < y + h; r++)
        for (int c = 0; c < w; c++) profile[c] += s[r * width + x + c] / h;
    double best = -1, re_best = 0, im_best = 0;
    int k_best = 1;
    for (int k = 1; k <= w / 2; k++) {
        double re = 0, im = 0;
        for (int c = 0; c < w; c++) {
            re += profile[c] * cos(2 * M_PI * k * c / w);
            im -= profile[c] * sin(2 * M_PI * k * c / w);
        }
        if (re * re + im * im > best) {
            best = re * re + im * im;
            re_best = re;
            im_best = im;
            k_best = k;
        }
    }
    free(s);
    free(profile);
    *phase = atan2(im_best, re_best);
    if (*phase < 0) *phase += 2 * M_PI;
    *frequency = (double) k_best / w;
    return 0;
}

static void background_calibration(void) {
    char buf[32];
    snprintf(buf, sizeof buf, "%.3f", frame_mean());
    cal_set("BGE", buf);
}

/* ---- JNI helpers ---- */

static void set_int(JNIEnv *env, jintArray a, jint v) {
    (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static jbyteArray frame_bytes(JNIEnv *env) {
    jbyteArray a = (*env)->NewByteArray(env, width * height);
    (*env)->SetByteArrayRegion(env, a, 0, width * height, (const jbyte *) frame);
    return a;
}

static void call(JNIEnv *env, jobject cb, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), name, sig);
    if (!m) return;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, cb, m, args);
    va_end(args);
}

static void put_string(JNIEnv *env, jobjectArray out, const char *s) {
    (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewStringUTF(env, s));
}

#define LOCKED(...) do { pthread_mutex_lock(&lock); ensure_frame(); __VA_ARGS__; pthread_mutex_unlock(&lock); } while (0)
#define FTM(name) Java_com_qualcomm_qti_biometrics_fingerprintftm_QFingerprintFtm_##name
#define DBG(name) Java_com_qualcomm_qti_biometrics_fingerprintdebug_QFingerprintDebug_##name
#define ASIC(name) Java_com_qualcomm_qti_biometrics_fingerprintdebug_AsicConfiguration_##name

/* 0 when device is the sensor and the test environment is up. */
static int ready(jint device) {
    return device != DEVICE_ID ? -ENODEV : initialized ? 0 : -EPERM;
}

/* ---- QFingerprintFtm ---- */

JNIEXPORT jlong JNICALL FTM(nativeOpen)(JNIEnv *env, jobject self) {
    jlong h;
    LOCKED(h = next_handle++);
    return h;
}

JNIEXPORT void JNICALL FTM(nativeClose)(JNIEnv *env, jobject self, jlong ctx) {
}

JNIEXPORT jint JNICALL FTM(nativeTestInit)(JNIEnv *env, jobject self, jlong ctx, jint device) {
    if (device != DEVICE_ID) return -ENODEV;
    LOCKED(initialized = 1);
    return 0;
}

JNIEXPORT jint JNICALL FTM(nativeTestDeinit)(JNIEnv *env, jobject self, jlong ctx, jint device) {
    if (device != DEVICE_ID) return -ENODEV;
    LOCKED(initialized = 0);
    return 0;
}

JNIEXPORT jint JNICALL FTM(nativeTestParamSet)(JNIEnv *env, jobject self, jlong ctx, jint device, jint id, jstring value) {
    if (device != DEVICE_ID) return -ENODEV;
    if (id < 0 || id >= MAX_PARAMS || !value) return -EINVAL;
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    /* The device keeps whole numbers as numbers, so "05" reads back as "5". */
    char *end, number[16];
    long n = strtol(v, &end, 10);
    if (*v && *end == 0) snprintf(number, sizeof number, "%ld", n);
    LOCKED(free(params[id]); params[id] = strdup(*v && *end == 0 ? number : v));
    (*env)->ReleaseStringUTFChars(env, value, v);
    return 0;
}

JNIEXPORT jint JNICALL FTM(nativeTestParamGet)(JNIEnv *env, jobject self, jlong ctx, jint device, jint id, jobjectArray out) {
    if (device != DEVICE_ID) return -ENODEV;
    int rc = -ENODATA;
    LOCKED(if (param(id)) { put_string(env, out, param(id)); rc = 0; });
    return rc;
}

JNIEXPORT jint JNICALL FTM(nativeTestDigital)(JNIEnv *env, jobject self, jlong ctx, jint device, jintArray id, jintArray sn) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) {
        /* The chip id is the part number in the high half and the die revision, read off the frame, below. */
        set_int(env, id, (jint) (0x51500000u | (serial() & 0xff)));
        set_int(env, sn, (jint) serial());
    });
    return rc;
}

/* Statistics of the frame at the swept bias; without a bias to report, of the frame as it is. */
static jint bias_test(JNIEnv *env, jint device, int start_id, int gain, int ll, int ul,
                      jintArray bias, jintArray median, jintArray stddev, jintArray q5, jintArray q95) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) {
        int b = bias ? bias_sweep(start_id, start_id + 1, start_id + 2, gain) : 32;
        if (b < 0) {
            rc = -EINVAL;
        } else {
            int m, sd, l, u;
            stats(gain * (b - 32), &m, &sd, &l, &u);
            if (bias) set_int(env, bias, b);
            set_int(env, median, m);
            set_int(env, stddev, sd);
            set_int(env, q5, l);
            set_int(env, q95, u);
            rc = check_limits(m, ll, ul);
        }
    });
    return rc;
}

JNIEXPORT jint JNICALL FTM(nativeTestTft)(JNIEnv *env, jobject self, jlong ctx, jint device, jintArray bias,
                                          jintArray median, jintArray stddev, jintArray q5, jintArray q95) {
    return bias_test(env, device, TEST_TFT_START, 2, TEST_TFT_MEDIAN_LL, TEST_TFT_MEDIAN_UL, bias, median, stddev, q5, q95);
}

JNIEXPORT jint JNICALL FTM(nativeTestRx)(JNIEnv *env, jobject self, jlong ctx, jint device, jintArray bias,
                                         jintArray median, jintArray stddev, jintArray q5, jintArray q95) {
    return bias_test(env, device, TEST_RX_START, 3, TEST_RX_MEDIAN_LL, TEST_RX_MEDIAN_UL, bias, median, stddev, q5, q95);
}

JNIEXPORT jint JNICALL FTM(nativeTestTx)(JNIEnv *env, jobject self, jlong ctx, jint device,
                                         jintArray median, jintArray stddev, jintArray q5, jintArray q95) {
    return bias_test(env, device, 0, 0, TEST_TX_MEDIAN_LL, TEST_TX_MEDIAN_UL, NULL, median, stddev, q5, q95);
}

/* The sensor runs above ambient by its self-heating, which grows with the frame's brightness. */
JNIEXPORT jint JNICALL FTM(nativeTestTemperature)(JNIEnv *env, jobject self, jlong ctx, jint device) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) {
        double t = int_param(TEST_TEMP_AMBIENT, 25) + frame_mean() / 64.0;
        rc = check_limits(t, -1, TEST_TEMPERATURE_MAX);
    });
    return rc;
}

/*
 * Sweeps DBIAS from TEST_DBIAS_START to TEST_DBIAS_END: the ridge contrast peaks where DBIAS
 * matches the frame's brightness (mean / 4), and the result is backed off by TEST_DBIAS_BACKOFF.
 */
JNIEXPORT jint JNICALL FTM(nativeDbiasCalib)(JNIEnv *env, jobject self, jlong ctx, jint device, jintArray optimal) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) {
        int start = int_param(TEST_DBIAS_START, 0), end = int_param(TEST_DBIAS_END, 63);
        int step = int_param(TEST_DBIAS_STEP, 1), peak = (int) lround(frame_mean() / 4), best = start;
        double best_contrast = -1;
        for (int d = start; step > 0 && d <= end; d += step) {
            double contrast = signal_of(0, width) * (1 - abs(d - peak) / 64.0);
            if (contrast > best_contrast) {
                best_contrast = contrast;
                best = d;
            }
        }
        if (step <= 0) {
            rc = -EINVAL;
        } else {
            char buf[16];
            best -= int_param(TEST_DBIAS_BACKOFF, 0);
            snprintf(buf, sizeof buf, "%d", best);
            cal_set("DBIAS", buf);
            set_int(env, optimal, best);
        }
    });
    return rc;
}

/* SNR is the ridge signal over the read noise; delta the SNR difference of the two halves. Both in thousandths. */
JNIEXPORT jint JNICALL FTM(nativeTestImageQuality)(JNIEnv *env, jobject self, jlong ctx, jint device, jintArray snr, jintArray delta) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) {
        double noise = temporal_noise(4, 0);
        double s = signal_of(0, width) / noise;
        double d = fabs(signal_of(0, width / 2) - signal_of(width / 2, width)) / noise;
        set_int(env, snr, (jint) lround(s * 1000));
        set_int(env, delta, (jint) lround(d * 1000));
        rc = check_limits(s, TEST_SNR_LL, TEST_SNR_UL);
    });
    return rc;
}

/* Temporal noise over TEST_NOISE_NUM_SCANS scans with the tone burst on and off, in thousandths. */
JNIEXPORT jint JNICALL FTM(nativeTestNoise)(JNIEnv *env, jobject self, jlong ctx, jint device, jintArray on, jintArray off) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) {
        int n = int_param(TEST_NOISE_NUM_SCANS, 10);
        n = n < 2 ? 2 : n;
        double tb_on = temporal_noise(n, 1), tb_off = temporal_noise(n, 0);
        set_int(env, on, (jint) lround(tb_on * 1000));
        set_int(env, off, (jint) lround(tb_off * 1000));
        rc = check_limits(tb_on, TEST_NOISE_TBON_LL, TEST_NOISE_TBON_UL);
        if (!rc) rc = check_limits(tb_off, TEST_NOISE_TBOFF_LL, TEST_NOISE_TBOFF_UL);
    });
    return rc;
}

/*
 * Phase of the ridge pattern in the crop window, in 1/256 of a turn; the initial delay is the
 * ridge frequency in cycles per sample scaled by 2^14, and the combined phase its cosine scaled
 * by 10000. The phase is kept for the verification.
 */
JNIEXPORT jint JNICALL FTM(nativeCalibrationPsf)(JNIEnv *env, jobject self, jlong ctx, jint device,
                                                 jintArray phase, jintArray delay, jintArray cosinus) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) {
        double p, f;
        rc = ridge_phase(&p, &f);
        if (!rc) {
            char buf[32];
            psf_phase = p;
            psf_calibrated = 1;
            snprintf(buf, sizeof buf, "%.6f", p);
            cal_set("PSF", buf);
            set_int(env, phase, (jint) lround(p * 256 / (2 * M_PI)) % 256);
            set_int(env, delay, (jint) lround(f * 16384));
            set_int(env, cosinus, (jint) lround(cos(p) * 10000));
        }
    });
    return rc;
}

/* Residual phase (radians times 10000) of the ridge pattern against the last PSF calibration. */
JNIEXPORT jint JNICALL FTM(nativePsfVerification)(JNIEnv *env, jobject self, jlong ctx, jint device, jintArray residual) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) {
        double p, f;
        rc = ridge_phase(&p, &f);
        if (!rc) {
            double r = remainder(p - (psf_calibrated ? psf_phase : 0), 2 * M_PI);
            set_int(env, residual, (jint) lround(r * 10000));
            rc = psf_calibrated ? 0 : -ENODATA;
        }
    });
    return rc;
}

JNIEXPORT jint JNICALL FTM(nativeCalibrationSet)(JNIEnv *env, jobject self, jlong ctx, jint device, jstring id, jstring data) {
    if (device != DEVICE_ID) return -ENODEV;
    if (!id || !data) return -EINVAL;
    const char *i = (*env)->GetStringUTFChars(env, id, NULL), *d = (*env)->GetStringUTFChars(env, data, NULL);
    int rc;
    LOCKED(rc = cal_set(i, d));
    (*env)->ReleaseStringUTFChars(env, id, i);
    (*env)->ReleaseStringUTFChars(env, data, d);
    return rc;
}

JNIEXPORT jint JNICALL FTM(nativeCalibrationGet)(JNIEnv *env, jobject self, jlong ctx, jint device, jstring id, jobjectArray out) {
    if (device != DEVICE_ID) return -ENODEV;
    if (!id) return -EINVAL;
    const char *i = (*env)->GetStringUTFChars(env, id, NULL);
    int rc = -ENODATA;
    LOCKED(if (cal_get(i)) { put_string(env, out, cal_get(i)); rc = 0; });
    (*env)->ReleaseStringUTFChars(env, id, i);
    return rc;
}

/* Writes the calibration entries to the sensor; with none there is nothing to write. */
JNIEXPORT jint JNICALL FTM(nativeCalibrationWrite)(JNIEnv *env, jobject self, jlong ctx, jint device) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) {
        int n = 0;
        for (int i = 0; i < MAX_CAL; i++) n += cal_ids[i] != NULL;
        rc = n ? 0 : -ENODATA;
    });
    return rc;
}

JNIEXPORT jint JNICALL FTM(nativeCalibrationBge)(JNIEnv *env, jobject self, jlong ctx, jint device) {
    int rc;
    LOCKED(rc = ready(device); if (!rc) background_calibration());
    return rc;
}

/* ---- AsicConfiguration ---- */

static void config_copy(asic_config_t *to, const asic_config_t *from) {
    memcpy(to->type, from->type, sizeof to->type);
    memcpy(to->values, from->values, sizeof to->values);
    free(to->regs);
    int n = from->values[KEY_NUM_REGS];
    to->regs = calloc(n > 0 ? n : 1, sizeof(reg_t));
    if (n > 0) memcpy(to->regs, from->regs, sizeof(reg_t) * n);
}

static void ensure_device_config(void) {
    static int done;
    if (done) return;
    done = 1;
    int median, sd, q5, q95;
    stats(0, &median, &sd, &q5, &q95);
    strcpy(device_config.type, "ultrasonic");
    device_config.values[KEY_SCAN_WIDTH] = width;
    device_config.values[KEY_SCAN_HEIGHT] = height;
    device_config.values[KEY_NUM_ROWS] = height;
    device_config.values[KEY_SENSOR_BIAS] = bias_sweep(TEST_TFT_START, TEST_TFT_END, TEST_TFT_STEP, 2);
    device_config.values[KEY_ADC_MID_RANGE] = median * 1000;
    device_config.values[KEY_PULSE_COUNT] = 1;
    device_config.values[KEY_NUM_REGS] = 2;
    device_config.regs = calloc(2, sizeof(reg_t));
    device_config.regs[0] = (reg_t) {0, 0x10, median};
    device_config.regs[1] = (reg_t) {1, 0x100, serial()};
}

JNIEXPORT jlong JNICALL ASIC(nativeCtor)(JNIEnv *env, jobject self) {
    asic_config_t *c = calloc(1, sizeof(asic_config_t));
    c->regs = calloc(1, sizeof(reg_t));
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL ASIC(nativeDtor)(JNIEnv *env, jobject self, jlong ctx) {
    asic_config_t *c = (asic_config_t *) (intptr_t) ctx;
    if (!c) return;
    free(c->regs);
    free(c);
}

JNIEXPORT jstring JNICALL ASIC(nativeGetSensorType)(JNIEnv *env, jobject self, jlong ctx) {
    asic_config_t *c = (asic_config_t *) (intptr_t) ctx;
    return c ? (*env)->NewStringUTF(env, c->type) : NULL;
}

JNIEXPORT void JNICALL ASIC(nativeSetSensorType)(JNIEnv *env, jobject self, jlong ctx, jstring type) {
    asic_config_t *c = (asic_config_t *) (intptr_t) ctx;
    if (!c || !type) return;
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    snprintf(c->type, sizeof c->type, "%s", t);
    (*env)->ReleaseStringUTFChars(env, type, t);
}

JNIEXPORT jint JNICALL ASIC(nativeGetValue)(JNIEnv *env, jobject self, jlong ctx, jint key) {
    asic_config_t *c = (asic_config_t *) (intptr_t) ctx;
    return c && key >= 0 && key < NUM_KEYS ? c->values[key] : 0;
}

/* Setting the register count resizes the list; new entries start empty. */
JNIEXPORT void JNICALL ASIC(nativeSetValue)(JNIEnv *env, jobject self, jlong ctx, jint key, jint value) {
    asic_config_t *c = (asic_config_t *) (intptr_t) ctx;
    if (!c || key < 0 || key >= NUM_KEYS) return;
    if (key == KEY_NUM_REGS) {
        if (value < 0) return;
        c->regs = realloc(c->regs, sizeof(reg_t) * (value > 0 ? value : 1));
        for (int i = c->values[key]; i < value; i++) c->regs[i] = (reg_t) {0, 0, 0};
    }
    c->values[key] = value;
}

JNIEXPORT void JNICALL ASIC(nativeGetReg)(JNIEnv *env, jobject self, jlong ctx, jint pos, jintArray is32, jintArray reg, jlongArray val) {
    asic_config_t *c = (asic_config_t *) (intptr_t) ctx;
    if (!c || pos < 0 || pos >= c->values[KEY_NUM_REGS]) return;
    jlong v = c->regs[pos].val;
    set_int(env, is32, c->regs[pos].is32);
    set_int(env, reg, c->regs[pos].reg);
    (*env)->SetLongArrayRegion(env, val, 0, 1, &v);
}

/* A register keeps only as many bits as its width. */
JNIEXPORT void JNICALL ASIC(nativeSetReg)(JNIEnv *env, jobject self, jlong ctx, jint pos, jint is32, jint reg, jlong val) {
    asic_config_t *c = (asic_config_t *) (intptr_t) ctx;
    if (!c || pos < 0 || pos >= c->values[KEY_NUM_REGS]) return;
    c->regs[pos] = (reg_t) {is32 != 0, reg, is32 ? (val & 0xffffffffLL) : (val & 0xffLL)};
}

/* ---- QFingerprintDebug ---- */

static user_t *find_user(const char *name) {
    for (int i = 0; i < num_users; i++)
        if (strcmp(users[i].name, name) == 0) return &users[i];
    return NULL;
}

/* Matching quality of the frame on a 0..100 scale: its ridge SNR, capped. */
static int quality(void) {
    double q = signal_of(0, width) / noise_sigma(0) * 4;
    return q > 100 ? 100 : (int) q;
}

JNIEXPORT jlong JNICALL DBG(nativeOpen)(JNIEnv *env, jobject self) {
    jlong h;
    LOCKED(h = next_handle++);
    return h;
}

JNIEXPORT void JNICALL DBG(nativeClose)(JNIEnv *env, jobject self, jlong ctx) {
    LOCKED(capturing = 0);
}

JNIEXPORT jint JNICALL DBG(nativeStartCapture)(JNIEnv *env, jobject self, jlong ctx, jobject cb, jint mode) {
    if (!cb || mode < 0 || mode > 1) return -EINVAL;
    LOCKED(capturing = 1; call(env, cb, "onCaptured", "(II[B)V", quality(), mode, frame_bytes(env)));
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeStopCapture)(JNIEnv *env, jobject self, jlong ctx) {
    int rc;
    LOCKED(rc = capturing ? 0 : -EINVAL; capturing = 0);
    return rc;
}

/* Each enrollment takes three touches and gives the user a new finger id. */
JNIEXPORT jint JNICALL DBG(nativeEnroll)(JNIEnv *env, jobject self, jlong ctx, jobject cb, jint timeout, jstring name) {
    if (!cb || !name) return -EINVAL;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    int rc = 0;
    LOCKED({
        user_t *u = find_user(n);
        if (!u && num_users < MAX_USERS && strlen(n) < sizeof u->name) {
            u = &users[num_users++];
            memset(u, 0, sizeof *u);
            strcpy(u->name, n);
            u->date_ms = (int64_t) time(NULL) * 1000;
        }
        if (!u || u->num_fingers == MAX_FINGERS) {
            rc = -ENOSPC;
        } else {
            int id = next_finger_id++;
            u->fingers[u->num_fingers++] = id;
            for (int left = ENROLL_TOUCHES - 1; left >= 0; left--)
                call(env, cb, "onEnrolled", "(II[B)V", left, id, frame_bytes(env));
        }
    });
    (*env)->ReleaseStringUTFChars(env, name, n);
    return rc;
}

/* The frame on the sensor matches the first enrolled finger; with none enrolled it is an error. */
JNIEXPORT jint JNICALL DBG(nativeStartListening)(JNIEnv *env, jobject self, jlong ctx, jobject cb, jstring user) {
    if (!cb) return -EINVAL;
    LOCKED({
        user_t *u = NULL;
        for (int i = 0; i < num_users && !u; i++)
            if (users[i].num_fingers) u = &users[i];
        if (u)
            call(env, cb, "onMatched", "(ILjava/lang/String;[B)V", u->fingers[0], (*env)->NewStringUTF(env, u->name), frame_bytes(env));
        else
            call(env, cb, "onError", "(I)V", -ENOENT);
    });
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeStopListening)(JNIEnv *env, jobject self, jlong ctx) {
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeRemove)(JNIEnv *env, jobject self, jlong ctx, jobject cb, jstring user, jint fid) {
    if (!user) return -EINVAL;
    const char *n = (*env)->GetStringUTFChars(env, user, NULL);
    int rc = -ENOENT;
    LOCKED({
        user_t *u = find_user(n);
        for (int i = 0; u && i < u->num_fingers; i++)
            if (u->fingers[i] == fid) {
                u->fingers[i] = u->fingers[--u->num_fingers];
                rc = 0;
                if (cb) call(env, cb, "onRemoved", "(I)V", fid);
                break;
            }
    });
    (*env)->ReleaseStringUTFChars(env, user, n);
    return rc;
}

JNIEXPORT jint JNICALL DBG(nativeRemoveUser)(JNIEnv *env, jobject self, jlong ctx, jobject cb, jstring user) {
    if (!user) return -EINVAL;
    const char *n = (*env)->GetStringUTFChars(env, user, NULL);
    int rc = -ENOENT;
    LOCKED({
        user_t *u = find_user(n);
        if (u) {
            *u = users[--num_users];
            rc = 0;
            if (cb) call(env, cb, "onRemoved", "(Ljava/lang/String;)V", user);
        }
    });
    (*env)->ReleaseStringUTFChars(env, user, n);
    return rc;
}

/*
 * Debug commands: 1 writes the frame's median, standard deviation, 5th and 95th percentile as
 * little-endian ints; 2 echoes the input back, as a link check.
 */
JNIEXPORT jint JNICALL DBG(nativeRunDebugCommand)(JNIEnv *env, jobject self, jlong ctx, jint cmd, jbyteArray in, jbyteArray out) {
    jsize out_len = out ? (*env)->GetArrayLength(env, out) : 0;
    int rc = 0;
    LOCKED({
        if (cmd == 1 && out_len >= 16) {
            int v[4];
            jbyte b[16];
            stats(0, &v[0], &v[1], &v[2], &v[3]);
            for (int i = 0; i < 16; i++) b[i] = (jbyte) (v[i / 4] >> (8 * (i % 4)));
            (*env)->SetByteArrayRegion(env, out, 0, 16, b);
        } else if (cmd == 2 && in && out_len >= (*env)->GetArrayLength(env, in)) {
            jsize n = (*env)->GetArrayLength(env, in);
            jbyte *b = (*env)->GetByteArrayElements(env, in, NULL);
            (*env)->SetByteArrayRegion(env, out, 0, n, b);
            (*env)->ReleaseByteArrayElements(env, in, b, JNI_ABORT);
        } else {
            rc = -EINVAL;
        }
    });
    return rc;
}

/*
 * Debug data of the last capture: one background (the frame's mean), one foreground (the frame)
 * and one processed image (foreground less background), their counts as ints, and the
 * configuration as text.
 */
JNIEXPORT jint JNICALL DBG(nativeGetDebugData)(JNIEnv *env, jobject self, jlong ctx, jstring name, jobjectArray out) {
    if (!name) return -EINVAL;
    const char *p = (*env)->GetStringUTFChars(env, name, NULL);
    int rc = 0;
    LOCKED({
        int n = width * height, one = 1, version = 1;
        jbyteArray data = NULL;
        char text[160];
        const int *number = !strcmp(p, "DEBUG_VERSION") ? &version
                : (!strcmp(p, "NUM_BGS") || !strcmp(p, "NUM_FGS") || !strcmp(p, "NUM_PROCS")) ? &one : NULL;
        if (number) {
            jbyte b[4] = {(jbyte) *number, (jbyte) (*number >> 8), (jbyte) (*number >> 16), (jbyte) (*number >> 24)};
            data = (*env)->NewByteArray(env, 4);
            (*env)->SetByteArrayRegion(env, data, 0, 4, b);
        } else if (!strcmp(p, "FG1") || !strcmp(p, "FINAL_IMAGE")) {
            data = frame_bytes(env);
        } else if (!strcmp(p, "BG1") || !strcmp(p, "PROC1")) {
            jbyte *b = malloc(n);
            double m = frame_mean();
            for (int i = 0; i < n; i++) b[i] = (jbyte) (p[0] == 'B' ? lround(m) : fmax(0, fmin(255, lround(frame[i] - m + 128))));
            data = (*env)->NewByteArray(env, n);
            (*env)->SetByteArrayRegion(env, data, 0, n, b);
            free(b);
        } else if (!strcmp(p, "QFP_CONFIG") || !strcmp(p, "DEVICE_CONFIG") || !strcmp(p, "IVV_JSON")) {
            if (p[0] == 'I')
                snprintf(text, sizeof text, "{\"ivv_enabled\": %s}", ivv_enabled ? "true" : "false");
            else
                snprintf(text, sizeof text, "device_id=%d\nwidth=%d\nheight=%d\nserial=%u\n", DEVICE_ID, width, height, serial());
            data = (*env)->NewByteArray(env, strlen(text) + 1);
            (*env)->SetByteArrayRegion(env, data, 0, strlen(text) + 1, (const jbyte *) text);
        } else {
            rc = -ENOENT;
        }
        if (data) (*env)->SetObjectArrayElement(env, out, 0, data);
    });
    (*env)->ReleaseStringUTFChars(env, name, p);
    return rc;
}

JNIEXPORT jint JNICALL DBG(nativeEnumEnrollments)(JNIEnv *env, jobject self, jlong ctx, jobjectArray out) {
    LOCKED({
        jobjectArray names = (*env)->NewObjectArray(env, num_users, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (int i = 0; i < num_users; i++)
            (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, users[i].name));
        (*env)->SetObjectArrayElement(env, out, 0, names);
    });
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeOpenFramework)(JNIEnv *env, jobject self, jlong ctx, jobjectArray version, jobjectArray caps) {
    jint v[2] = {1, 0};
    jintArray a = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, a, 0, 2, v);
    (*env)->SetObjectArrayElement(env, version, 0, a);
    put_string(env, caps, "capture,enroll,match,debug_data,ivv");
    return 0;
}

static void put_one_int(JNIEnv *env, jobjectArray out, jint v) {
    jintArray a = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
    (*env)->SetObjectArrayElement(env, out, 0, a);
}

static void put_one_string(JNIEnv *env, jobjectArray out, const char *s) {
    jobjectArray a = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, s));
    (*env)->SetObjectArrayElement(env, out, 0, a);
}

JNIEXPORT jint JNICALL DBG(nativeEnumDevices)(JNIEnv *env, jobject self, jlong ctx, jobjectArray id, jobjectArray vendor,
                                              jobjectArray model, jobjectArray ppi, jobjectArray w, jobjectArray h, jobjectArray rolled) {
    LOCKED({
        put_one_int(env, id, DEVICE_ID);
        put_one_string(env, vendor, "stand-in");
        put_one_string(env, model, "fingerprint sensor stand-in");
        put_one_int(env, ppi, 500);
        put_one_int(env, w, width);
        put_one_int(env, h, height);
        put_one_int(env, rolled, 0);
    });
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeRunFullCalibration)(JNIEnv *env, jobject self, jlong ctx, jint device) {
    if (device != DEVICE_ID) return -ENODEV;
    LOCKED(background_calibration());
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeRunRealtimeCalibration)(JNIEnv *env, jobject self, jlong ctx, jint device) {
    if (device != DEVICE_ID) return -ENODEV;
    LOCKED(background_calibration());
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeRetrieveEnrollee)(JNIEnv *env, jobject self, jlong ctx, jstring in, jobjectArray id_out,
                                                   jlongArray date, jobjectArray fingers, jintArray db_status) {
    if (!in) return -EINVAL;
    const char *n = (*env)->GetStringUTFChars(env, in, NULL);
    int rc = -ENOENT;
    LOCKED({
        user_t *u = find_user(n);
        if (u) {
            jlong d = u->date_ms;
            char buf[16];
            jobjectArray f = (*env)->NewObjectArray(env, u->num_fingers, (*env)->FindClass(env, "java/lang/String"), NULL);
            for (int i = 0; i < u->num_fingers; i++) {
                snprintf(buf, sizeof buf, "%d", u->fingers[i]);
                (*env)->SetObjectArrayElement(env, f, i, (*env)->NewStringUTF(env, buf));
            }
            put_string(env, id_out, u->name);
            (*env)->SetLongArrayRegion(env, date, 0, 1, &d);
            (*env)->SetObjectArrayElement(env, fingers, 0, f);
            set_int(env, db_status, 0);
            rc = 0;
        }
    });
    (*env)->ReleaseStringUTFChars(env, in, n);
    return rc;
}

JNIEXPORT jboolean JNICALL DBG(nativeIsIvvEnabled)(JNIEnv *env, jobject self, jlong ctx) {
    return ivv_enabled ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL DBG(nativeEnableIvv)(JNIEnv *env, jobject self, jlong ctx) {
    LOCKED(ivv_enabled = 1);
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeDisableIvv)(JNIEnv *env, jobject self, jlong ctx) {
    LOCKED(ivv_enabled = 0);
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeGetAsicConfig)(JNIEnv *env, jobject self, jlong ctx, jlong config) {
    if (!config) return -EINVAL;
    LOCKED(ensure_device_config(); config_copy((asic_config_t *) (intptr_t) config, &device_config));
    return 0;
}

JNIEXPORT jint JNICALL DBG(nativeSetAsicConfig)(JNIEnv *env, jobject self, jlong ctx, jlong config) {
    asic_config_t *c = (asic_config_t *) (intptr_t) config;
    if (!c || c->values[KEY_SCAN_WIDTH] <= 0 || c->values[KEY_SCAN_HEIGHT] <= 0) return -EINVAL;
    LOCKED(ensure_device_config(); config_copy(&device_config, c));
    return 0;
}
