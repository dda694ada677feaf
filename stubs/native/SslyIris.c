/*
 * Stand-in for the maker's native iris library libSslyIris.so, which can't be had: the functions
 * that com.meldavik.algorithm.TesoV400 declares and IrisSDK / IrisApi call, taking their arguments
 * as those callers pass them. The licence calls always refuse. The iris algorithm is a plain one:
 * each half of the grey image (the frame's first width * height bytes) may hold one eye, found as
 * a dark pupil and the iris ring around it; features are binary codes sampled from the ring on a
 * polar grid and compared by Hamming distance. Pictures are 8-bit greyscale BMP only.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_meldavik_algorithm_TesoV400_##name

#define PUPIL_MAX 48          /* grey levels at or below this are pupil */
#define IRIS_MARGIN 30        /* iris pixels lie at least this far below the background */
#define RAYS 32               /* rays cast from the pupil to find the iris border */
#define RINGS 16              /* polar grid of a feature: rings x angles bits per eye */
#define ANGLES 256
#define EYE_BITS (RINGS * ANGLES)
#define EYE_BYTES (EYE_BITS / 8)
#define MAX_SHIFT 8           /* angular shifts tried when comparing */
#define FEATURE_SIZE 5680
#define FEATURE_HEADER 16
#define ENROLL_FRAMES 15
#define CROP_W 640
#define CROP_H 480
#define BMP_HEADER (14 + 40 + 256 * 4)
#define MAX_ENVS 8

#define LIC_NONE (-19)
#define EC_FAIL (-1)
#define ERR_PARAM (-1)
#define ERR_CLOSE (-1)
#define ERR_FAR (-2)
#define ERR_BUFFER (-3)
#define ERR_NO_EYE (-5)
#define ERR_ENV (-4)

enum { HINT_OK, HINT_CLOSER, HINT_FURTHER, HINT_NO_IRIS };
enum { V4H_EPRG = 1, V4H_GTPL = 2, V4H_IEYE = 4, V4H_HINT = 6 };

typedef struct {
    int found;
    double px, py;            /* pupil centre */
    double ix, iy;            /* iris centre */
    int pupil_r, iris_r;
    int bg;                   /* background grey level of the eye's half */
    int quality, area;        /* 0..100; area is the share of the iris ring that is visible */
} Eye;

typedef struct {
    int used, width, height, pixel_min, pixel_max, eyes_wanted;
    int progress, hint, has_template;
    Eye eyes[2];
    uint8_t template_[FEATURE_SIZE];
} Env;

static Env envs[MAX_ENVS];

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* Grey level at (x, y) rounded to the nearest pixel, or -1 outside [x0, x1) x [0, h). */
static int pixel(const uint8_t *img, int w, int h, int x0, int x1, double x, double y) {
    int xi = (int) lround(x), yi = (int) lround(y);
    if (xi < x0 || xi >= x1 || yi < 0 || yi >= h) return -1;
    return img[(long) yi * w + xi];
}

/* The commonest grey level of the half, taken as its background. */
static int background(const uint8_t *img, int w, int h, int x0, int x1) {
    long hist[256] = {0};
    int best = 0;
    for (int y = 0; y < h; y += 2)
        for (int x = x0; x < x1; x += 2) hist[img[(long) y * w + x]]++;
    for (int v = 1; v < 256; v++)
        if (hist[v] > hist[best]) best = v;
    return best;
}

static int compare_int(const void *a, const void *b) { return *(const int *) a - *(const int *) b; }

/* Finds the eye in columns [x0, x1): the pupil as the dark pixels, the iris border by rays. */
static void find_eye(const uint8_t *img, int w, int h, int x0, int x1, Eye *e) {
    memset(e, 0, sizeof(*e));
    e->bg = background(img, w, h, x0, x1);
    if (e->bg - PUPIL_MAX < 2 * IRIS_MARGIN) return;
    double sx = 0, sy = 0;
    long n = 0;
    for (int y = 0; y < h; y++) {
        const uint8_t *row = img + (long) y * w;
        for (int x = x0; x < x1; x++)
            if (row[x] <= PUPIL_MAX) { sx += x; sy += y; n++; }
    }
    if (n < 30) return;
    e->px = sx / n;
    e->py = sy / n;
    e->pupil_r = (int) lround(sqrt(n / M_PI));
    if (pixel(img, w, h, x0, x1, e->px, e->py) > PUPIL_MAX) return; /* scattered dark pixels */
    int radii[RAYS], count = 0, edge = 0;
    double bx = 0, by = 0;
    for (int k = 0; k < RAYS; k++) {
        double c = cos(2 * M_PI * k / RAYS), s = sin(2 * M_PI * k / RAYS);
        int iris = pixel(img, w, h, x0, x1, e->px + (e->pupil_r + 3) * c, e->py + (e->pupil_r + 3) * s);
        int pupil = pixel(img, w, h, x0, x1, e->px + (e->pupil_r - 3) * c, e->py + (e->pupil_r - 3) * s);
        if (iris >= 0 && pupil >= 0) edge += iris - pupil;
        for (int r = e->pupil_r + 2, bright = 0; r < x1 - x0; r++) {
            int v = pixel(img, w, h, x0, x1, e->px + r * c, e->py + r * s);
            if (v < 0) break;
            if (v < e->bg - IRIS_MARGIN) { bright = 0; continue; }
            if (++bright == 3) {
                radii[count++] = r - 3; /* the last iris pixel */
                bx += e->px + (r - 3) * c;
                by += e->py + (r - 3) * s;
                break;
            }
        }
    }
    if (count < RAYS / 4) return;
    qsort(radii, count, sizeof(int), compare_int);
    e->iris_r = radii[count / 2];
    if (e->iris_r < e->pupil_r + 4) return;
    e->ix = bx / count;
    e->iy = by / count;
    int visible = 0, total = 0;
    for (int k = 0; k < RINGS; k++) {
        double r = e->pupil_r + (e->iris_r - e->pupil_r) * (k + 0.5) / RINGS;
        for (int a = 0; a < 64; a++, total++) {
            int v = pixel(img, w, h, x0, x1, e->px + r * cos(2 * M_PI * a / 64), e->py + r * sin(2 * M_PI * a / 64));
            if (v >= 0 && v < e->bg - IRIS_MARGIN) visible++;
        }
    }
    e->area = visible * 100 / total;
    /* Sharpness of the pupil border, scaled by how much of the iris shows. */
    e->quality = clamp(edge / RAYS * 100 / 80, 0, 100) * e->area / 100;
    e->found = 1;
}

/* Finds one eye in each half of the image; eyes[0] is the left half. Returns the eyes found. */
static int find_eyes(const uint8_t *img, int w, int h, Eye eyes[2]) {
    find_eye(img, w, h, 0, w / 2, &eyes[0]);
    find_eye(img, w, h, w / 2, w, &eyes[1]);
    return eyes[0].found + eyes[1].found;
}

/* 0 when the iris diameter lies in [min, max], else ERR_CLOSE above it or ERR_FAR below it. */
static int range_code(const Eye *e, int min, int max) {
    int d = 2 * e->iris_r;
    return d > max ? ERR_CLOSE : d < min ? ERR_FAR : 0;
}

/* Writes the code and mask bits of one eye, sampled from its ring on the polar grid. */
static void encode_eye(const uint8_t *img, int w, int h, const Eye *e, uint8_t *code, uint8_t *mask) {
    int x0 = e->px < w / 2 ? 0 : w / 2, x1 = x0 == 0 ? w / 2 : w;
    memset(code, 0, EYE_BYTES);
    memset(mask, 0, EYE_BYTES);
    for (int k = 0; k < RINGS; k++) {
        double r = e->pupil_r + (e->iris_r - e->pupil_r) * (k + 0.5) / RINGS;
        int v[ANGLES], valid = 0;
        long sum = 0;
        for (int a = 0; a < ANGLES; a++) {
            v[a] = pixel(img, w, h, x0, x1, e->px + r * cos(2 * M_PI * a / ANGLES), e->py + r * sin(2 * M_PI * a / ANGLES));
            if (v[a] >= 0 && v[a] < e->bg - IRIS_MARGIN) { sum += v[a]; valid++; } else v[a] = -1;
        }
        for (int a = 0; a < ANGLES && valid > 0; a++) {
            int bit = k * ANGLES + a;
            if (v[a] < 0) continue;
            mask[bit / 8] |= 1 << (bit % 8);
            if ((long) v[a] * valid > sum) code[bit / 8] |= 1 << (bit % 8);
        }
    }
}

/* A feature: "IRF1", a byte of the eyes held (1 left, 2 right), then code and mask per eye. */
static void make_feature(const uint8_t *img, int w, int h, const Eye eyes[2], const int use[2], uint8_t *fea) {
    memset(fea, 0, FEATURE_SIZE);
    memcpy(fea, "IRF1", 4);
    for (int i = 0; i < 2; i++) {
        if (!use[i]) continue;
        fea[4] |= 1 << i;
        uint8_t *code = fea + FEATURE_HEADER + i * 2 * EYE_BYTES;
        encode_eye(img, w, h, &eyes[i], code, code + EYE_BYTES);
    }
}

static int get_bit(const uint8_t *bits, int ring, int angle) {
    int bit = ring * ANGLES + (angle + ANGLES) % ANGLES;
    return (bits[bit / 8] >> (bit % 8)) & 1;
}

/* 0..1000 from the smallest Hamming distance over the angular shifts; -1 with too few bits. */
static int compare_eye(const uint8_t *a, const uint8_t *b) {
    double best = 1;
    int compared = 0;
    for (int s = -MAX_SHIFT; s <= MAX_SHIFT; s++) {
        int valid = 0, diff = 0;
        for (int k = 0; k < RINGS; k++)
            for (int x = 0; x < ANGLES; x++) {
                if (!get_bit(a + EYE_BYTES, k, x) || !get_bit(b + EYE_BYTES, k, x + s)) continue;
                valid++;
                diff += get_bit(a, k, x) != get_bit(b, k, x + s);
            }
        if (valid < EYE_BITS / 4) continue;
        compared = 1;
        if ((double) diff / valid < best) best = (double) diff / valid;
    }
    return compared ? clamp((int) lround(1000 * (1 - 2 * best)), 0, 1000) : -1;
}

static int compare_features(const uint8_t *a, const uint8_t *b) {
    if (memcmp(a, "IRF1", 4) != 0 || memcmp(b, "IRF1", 4) != 0) return 0;
    int total = 0, eyes = 0;
    for (int i = 0; i < 2; i++) {
        if (!((a[4] & b[4]) >> i & 1)) continue;
        int score = compare_eye(a + FEATURE_HEADER + i * 2 * EYE_BYTES, b + FEATURE_HEADER + i * 2 * EYE_BYTES);
        if (score >= 0) { total += score; eyes++; }
    }
    return eyes > 0 ? total / eyes : 0;
}

static void put_int(uint8_t *buf, int pos, int value) {
    for (int i = 0; i < 4; i++) buf[pos + i] = (uint8_t) (value >> (8 * i));
}

static int bmp_size(int w, int h) { return BMP_HEADER + ((w + 3) & ~3) * h; }

/* Writes a w x h 8-bit greyscale BMP of the image's window at (x0, y0); outside reads black. */
static int write_bmp(const uint8_t *img, int iw, int ih, int x0, int y0, int w, int h, uint8_t *out) {
    int row = (w + 3) & ~3;
    memset(out, 0, bmp_size(w, h));
    out[0] = 'B';
    out[1] = 'M';
    put_int(out, 2, bmp_size(w, h));
    put_int(out, 10, BMP_HEADER);
    put_int(out, 14, 40);
    put_int(out, 18, w);
    put_int(out, 22, h);
    put_int(out, 26, 1 | (8 << 16));
    put_int(out, 34, row * h);
    put_int(out, 46, 256);
    for (int i = 0; i < 256; i++) out[54 + i * 4] = out[55 + i * 4] = out[56 + i * 4] = (uint8_t) i;
    for (int y = 0; y < h; y++) {
        int sy = y0 + y;
        if (sy < 0 || sy >= ih) continue;
        uint8_t *dst = out + BMP_HEADER + (long) (h - 1 - y) * row;
        for (int x = 0; x < w; x++) {
            int sx = x0 + x;
            if (sx >= 0 && sx < iw) dst[x] = img[(long) sy * iw + sx];
        }
    }
    return bmp_size(w, h);
}

/* The grey image of a Java frame, or NULL when it holds fewer than w * h bytes. */
static uint8_t *grey(JNIEnv *env, jbyteArray frame, int w, int h) {
    if (frame == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, frame) < (jsize) w * h) return NULL;
    return (uint8_t *) (*env)->GetByteArrayElements(env, frame, NULL);
}

static void release(JNIEnv *env, jbyteArray frame, uint8_t *img) {
    (*env)->ReleaseByteArrayElements(env, frame, (jbyte *) img, JNI_ABORT);
}

static Env *env_of(jlong handle) {
    if (handle < 1 || handle > MAX_ENVS || !envs[handle - 1].used) return NULL;
    return &envs[handle - 1];
}

JNIEXPORT jint FN(nativeTcMobiVersn)(JNIEnv *env, jclass cls, jobject obj, jint mode, jcharArray value) {
    if (mode != 0) return 0; /* mode 6: no licence is held */
    const char *version = "SslyIris 1.0 stub";
    jsize len = value == NULL ? 0 : (*env)->GetArrayLength(env, value);
    for (jsize i = 0; i < len - 1 && version[i]; i++) {
        jchar c = (jchar) version[i];
        (*env)->SetCharArrayRegion(env, value, i, 1, &c);
    }
    return 0;
}

JNIEXPORT jstring FN(nativeECLic)(JNIEnv *env, jclass cls, jint type, jstring path, jintArray cfg, jintArray result) {
    jint refused = LIC_NONE;
    if (result != NULL && (*env)->GetArrayLength(env, result) > 0)
        (*env)->SetIntArrayRegion(env, result, 0, 1, &refused);
    return (*env)->NewStringUTF(env, "licence refused");
}

JNIEXPORT jint FN(nativeMeldaVikEnter)(JNIEnv *env, jclass cls, jint mode, jstring appId, jstring dir,
                                        jstring uniqueId, jbyteArray io) {
    if (mode == 1 || mode == 4) return LIC_NONE;
    if (mode != 3 || io == NULL || uniqueId == NULL) return EC_FAIL;
    const char *uid = (*env)->GetStringUTFChars(env, uniqueId, NULL);
    char text[512];
    int len = snprintf(text, sizeof(text), "UniqueID=%s", uid);
    (*env)->ReleaseStringUTFChars(env, uniqueId, uid);
    if (len >= (int) sizeof(text)) len = sizeof(text) - 1;
    if ((*env)->GetArrayLength(env, io) < len + 1) return EC_FAIL;
    (*env)->SetByteArrayRegion(env, io, 0, len + 1, (const jbyte *) text);
    return len;
}

JNIEXPORT jint FN(nativeTcMobiDinit)(JNIEnv *env, jclass cls, jlongArray handle, jint w, jint h, jint unused,
                                      jint pixelMin, jint pixelMax, jint eyes) {
    for (int i = 0; i < MAX_ENVS; i++) {
        if (envs[i].used) continue;
        memset(&envs[i], 0, sizeof(Env));
        envs[i] = (Env) {1, w, h, pixelMin, pixelMax, clamp(eyes, 1, 2)};
        jlong value = i + 1;
        (*env)->SetLongArrayRegion(env, handle, 0, 1, &value);
        return 0;
    }
    return ERR_ENV;
}

JNIEXPORT jint FN(nativeTcMobiDexit)(JNIEnv *env, jclass cls, jlong handle) {
    Env *e = env_of(handle);
    if (e == NULL) return ERR_ENV;
    e->used = 0;
    return 0;
}

/* One enrolment frame: 1 to go on, 0 once ENROLL_FRAMES good frames made the template. */
JNIEXPORT jint FN(nativeTcMobiFrame)(JNIEnv *env, jclass cls, jbyteArray frame, jint w0, jint h0, jlong handle) {
    Env *e = env_of(handle);
    if (e == NULL) return ERR_ENV;
    if (e->has_template) return 0;
    uint8_t *img = grey(env, frame, e->width, e->height);
    if (img == NULL) return ERR_ENV;
    find_eyes(img, e->width, e->height, e->eyes);
    int use[2], good = 0, hint = HINT_NO_IRIS;
    for (int i = 0; i < 2; i++) {
        int code = e->eyes[i].found ? range_code(&e->eyes[i], e->pixel_min, e->pixel_max) : ERR_NO_EYE;
        use[i] = code == 0;
        good += use[i];
        if (code == ERR_CLOSE) hint = HINT_CLOSER;
        else if (code == ERR_FAR && hint != HINT_CLOSER) hint = HINT_FURTHER;
    }
    e->hint = good >= e->eyes_wanted ? HINT_OK : hint;
    if (e->hint == HINT_OK) {
        make_feature(img, e->width, e->height, e->eyes, use, e->template_);
        e->has_template = ++e->progress >= ENROLL_FRAMES;
    }
    release(env, frame, img);
    return e->has_template ? 0 : 1;
}

JNIEXPORT jint FN(nativeTcMobiIsoGo)(JNIEnv *env, jclass cls, jint mode, jintArray data, jint len, jint unused,
                                      jlong handle) {
    Env *e = env_of(handle);
    if (e == NULL || data == NULL) return ERR_ENV;
    jsize n = (*env)->GetArrayLength(env, data);
    jint v[3];
    switch (mode) {
        case V4H_EPRG:
            if (n < 3) return ERR_PARAM;
            v[0] = e->progress;
            (*env)->SetIntArrayRegion(env, data, 2, 1, v);
            return 0;
        case V4H_HINT:
            if (n < 2) return ERR_PARAM;
            (*env)->SetIntArrayRegion(env, data, 1, 1, &e->hint);
            return 0;
        case V4H_IEYE:
            if (n < 17) return ERR_PARAM;
            for (int i = 0; i < 2; i++) {
                v[0] = (jint) lround(e->eyes[i].px);
                v[1] = (jint) lround(e->eyes[i].py);
                (*env)->SetIntArrayRegion(env, data, 1 + 14 * i, 2, v);
            }
            return 0;
        case V4H_GTPL: {
            if (!e->has_template || len < FEATURE_SIZE || n * 4 < FEATURE_SIZE) return EC_FAIL;
            for (int i = 0; i < FEATURE_SIZE / 4; i++) {
                const uint8_t *b = e->template_ + i * 4;
                v[0] = (jint) (b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24);
                (*env)->SetIntArrayRegion(env, data, i, 1, v);
            }
            return FEATURE_SIZE;
        }
        default:
            return ERR_PARAM;
    }
}

/* The feature of the eyes in range: 0, or ERR_CLOSE / ERR_FAR / ERR_NO_EYE. */
JNIEXPORT jint FN(nativeTcMobipFea)(JNIEnv *env, jclass cls, jbyteArray feature, jint featureLen, jbyteArray frame,
                                     jint w, jint h, jint pixelMin, jint pixelMax, jint unused) {
    if (feature == NULL || (*env)->GetArrayLength(env, feature) < FEATURE_SIZE) return ERR_PARAM;
    uint8_t *img = grey(env, frame, w, h);
    if (img == NULL) return ERR_PARAM;
    Eye eyes[2];
    int use[2], good = 0, code = ERR_NO_EYE;
    find_eyes(img, w, h, eyes);
    for (int i = 0; i < 2; i++) {
        int c = eyes[i].found ? range_code(&eyes[i], pixelMin, pixelMax) : ERR_NO_EYE;
        use[i] = c == 0;
        good += use[i];
        if (code == ERR_NO_EYE) code = c;
    }
    if (good > 0) {
        uint8_t fea[FEATURE_SIZE];
        make_feature(img, w, h, eyes, use, fea);
        (*env)->SetByteArrayRegion(env, feature, 0, FEATURE_SIZE, (const jbyte *) fea);
        code = 0;
    }
    release(env, frame, img);
    return code;
}

JNIEXPORT jint FN(nativeTcMobiComp)(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b, jint count, jint samChk) {
    if (a == NULL || b == NULL || (*env)->GetArrayLength(env, a) < FEATURE_SIZE
            || (*env)->GetArrayLength(env, b) < FEATURE_SIZE) return 0;
    uint8_t fa[FEATURE_SIZE], fb[FEATURE_SIZE];
    (*env)->GetByteArrayRegion(env, a, 0, FEATURE_SIZE, (jbyte *) fa);
    (*env)->GetByteArrayRegion(env, b, 0, FEATURE_SIZE, (jbyte *) fb);
    return compare_features(fa, fb);
}

/*
 * split: for each eye a 640x480 BMP crop around it into L and R (none for type 0), sizes into
 * lrSize, quality, diameter and area of the left eye into score[0..2] and the right into [3..5].
 * Returns the number of eyes, or ERR_CLOSE / ERR_FAR / ERR_NO_EYE, and ERR_PARAM for a picture
 * type other than BMP (1). The JPEG quality has no use for BMP.
 */
JNIEXPORT jint FN(nativeTcGetImage)(JNIEnv *env, jclass cls, jbyteArray left, jbyteArray right, jintArray lrSize,
                                     jintArray score, jbyteArray frame, jint w, jint h, jint pixelMin,
                                     jint pixelMax, jint type, jint picType, jint quality) {
    if (picType != 1 || lrSize == NULL || score == NULL) return ERR_PARAM;
    uint8_t *img = grey(env, frame, w, h);
    if (img == NULL) return ERR_PARAM;
    Eye eyes[2];
    int count = find_eyes(img, w, h, eyes), code = count > 0 ? count : ERR_NO_EYE;
    for (int i = 0; i < 2; i++)
        if (code > 0 && eyes[i].found && range_code(&eyes[i], pixelMin, pixelMax) != 0)
            code = range_code(&eyes[i], pixelMin, pixelMax);
    jint sizes[2] = {0, 0}, scores[6] = {0};
    jbyteArray out[2] = {left, right};
    uint8_t *crop = malloc(bmp_size(CROP_W, CROP_H));
    for (int i = 0; i < 2 && code > 0; i++) {
        if (!eyes[i].found) continue;
        scores[i * 3] = eyes[i].quality;
        scores[i * 3 + 1] = 2 * eyes[i].iris_r;
        scores[i * 3 + 2] = eyes[i].area;
        if (type == 0) continue;
        if (out[i] == NULL || (*env)->GetArrayLength(env, out[i]) < bmp_size(CROP_W, CROP_H)) { code = ERR_BUFFER; break; }
        sizes[i] = write_bmp(img, w, h, (int) lround(eyes[i].px) - CROP_W / 2, (int) lround(eyes[i].py) - CROP_H / 2,
                             CROP_W, CROP_H, crop);
        (*env)->SetByteArrayRegion(env, out[i], 0, sizes[i], (const jbyte *) crop);
    }
    free(crop);
    release(env, frame, img);
    if (code > 0) {
        (*env)->SetIntArrayRegion(env, lrSize, 0, 2, sizes);
        (*env)->SetIntArrayRegion(env, score, 0, 6, scores);
    }
    return code;
}

/* info[0] quality 0..5 of the eyes in range, [1] 0 both eyes, 1 left, 2 right, [6] [7] the size. */
JNIEXPORT jint FN(nativeTcImgJudge)(JNIEnv *env, jclass cls, jbyteArray frame, jint w, jint h, jint pixelMin,
                                     jint pixelMax, jintArray info, jint unused) {
    if (info == NULL || (*env)->GetArrayLength(env, info) < 8) return ERR_PARAM;
    uint8_t *img = grey(env, frame, w, h);
    if (img == NULL) return ERR_PARAM;
    Eye eyes[2];
    int count = find_eyes(img, w, h, eyes), level = 5;
    release(env, frame, img);
    if (count == 0) return ERR_PARAM;
    for (int i = 0; i < 2; i++)
        if (eyes[i].found)
            level = range_code(&eyes[i], pixelMin, pixelMax) != 0 ? 0 : level < eyes[i].quality / 20 ? level : eyes[i].quality / 20;
    jint values[8] = {level, count == 2 ? 0 : eyes[0].found ? 1 : 2, 0, 0, 0, 0, w, h};
    (*env)->SetIntArrayRegion(env, info, 0, 8, values);
    return 0;
}

/* Pupil Y, X, radius and iris Y, X, radius of the first eye into left, of the second into right. */
JNIEXPORT jint FN(nativeTcMobiCor)(JNIEnv *env, jclass cls, jbyteArray frame, jint w, jint h, jintArray left,
                                    jintArray right, jint unused) {
    uint8_t *img = grey(env, frame, w, h);
    if (img == NULL || left == NULL || right == NULL) return ERR_PARAM;
    Eye eyes[2];
    int count = 0;
    find_eyes(img, w, h, eyes);
    release(env, frame, img);
    for (int i = 0; i < 2; i++) {
        if (!eyes[i].found) continue;
        Eye *e = &eyes[i];
        jint v[6] = {(jint) lround(e->py), (jint) lround(e->px), e->pupil_r,
                     (jint) lround(e->iy), (jint) lround(e->ix), e->iris_r};
        (*env)->SetIntArrayRegion(env, count++ == 0 ? left : right, 0, 6, v);
    }
    return count;
}

/* Colour card: the share of the 16 grey bands that hold at least 1% of the pixels, 0..100. */
JNIEXPORT jint FN(nativeTcStdCard)(JNIEnv *env, jclass cls, jbyteArray frame, jint w, jint h, jint format,
                                    jbyteArray out, jintArray size) {
    uint8_t *img = grey(env, frame, w, h);
    if (img == NULL || out == NULL || size == NULL) return ERR_PARAM;
    long bands[16] = {0}, pixels = (long) w * h;
    int filled = 0;
    for (long i = 0; i < pixels; i++) bands[img[i] >> 4]++;
    for (int i = 0; i < 16; i++) filled += bands[i] * 100 >= pixels;
    jint length = 0;
    if ((*env)->GetArrayLength(env, out) >= bmp_size(w, h)) {
        jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
        length = write_bmp(img, w, h, 0, 0, w, h, (uint8_t *) dst);
        (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    }
    release(env, frame, img);
    (*env)->SetIntArrayRegion(env, size, 0, 1, &length);
    return filled * 100 / 16;
}
