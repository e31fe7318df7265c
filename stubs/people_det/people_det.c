/*
 * Stand-in for the app's native face library (libpeople_det), which is not rebuilt: no real
 * detector, shape model, GL warp or clone. Faces are found by skin colour; landmarks are the
 * model's box fractions (sp1.dat, one "x y" line a point) placed in each face box; the swap
 * maps one face onto the other by their landmark boxes, and the clone keeps the new face inside
 * the landmarks' convex hull, shifted to the old face's mean colour. Only the natives Java calls.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct { int x, y; } Pt;

static float *model;   /* x, y fractions of the face box, nmodel points */
static int nmodel;
static int *rects;     /* last detection: left, top, right, bottom (exclusive) a face */
static int *marks;     /* last detection: x, y a point, nmodel points a face */
static int nfaces;

static float num(const char *s) {   /* "0.25" whatever the locale (the JVM sets it from the user's) */
    float v = 0, d = 0;
    for (; *s; s++) {
        if (*s == '.') d = 1;
        else if (d > 0) v += (*s - '0') * (d /= 10);
        else v = v * 10 + (*s - '0');
    }
    return v;
}

static void load_model(const char *path) {
    FILE *f = fopen(path, "r");
    char a[32], b[32];
    float *m;
    free(model);
    model = NULL;
    nmodel = 0;
    while (f && fscanf(f, "%31s %31s", a, b) == 2 && (m = realloc(model, (nmodel + 1) * 2 * sizeof *m))) {
        model = m;
        model[2 * nmodel] = num(a);
        model[2 * nmodel++ + 1] = num(b);
    }
    if (f) fclose(f);
}

static int is_skin(int p) {   /* JPEG (BT.601 full range) Cb, Cr from ARGB */
    int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
    int cb = (int) (128.5 - 0.168736 * r - 0.331264 * g + 0.5 * b);
    int cr = (int) (128.5 + 0.5 * r - 0.418688 * g - 0.081312 * b);
    return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
}

static int cmp_xy(const void *a, const void *b) {   /* by x, then y: rects and Pts */
    const int *p = a, *q = b;
    return p[0] != q[0] ? (p[0] > q[0]) - (p[0] < q[0]) : (p[1] > q[1]) - (p[1] < q[1]);
}

static void clear_faces(void) {
    free(rects);
    free(marks);
    rects = marks = NULL;
    nfaces = 0;
}

/* Each 4-connected skin region of at least 24x24 px is a face; boxes sorted left to right. */
static int detect(const int *px, int w, int h) {
    int n = w * h, i, k, f, *r;
    unsigned char *skin = malloc(n + 1);   /* skin and not yet visited */
    int *stack = malloc((n + 1) * sizeof *stack);
    clear_faces();
    for (i = 0; skin && stack && i < n; i++) skin[i] = is_skin(px[i]);
    for (i = 0; skin && stack && i < n; i++) {
        int top = 0, b[4] = {w, h, -1, -1};
        if (!skin[i]) continue;
        skin[i] = 0;
        stack[top++] = i;
        while (top) {
            int j = stack[--top], x = j % w, y = j / w;
            int nb[4] = {x > 0 ? j - 1 : -1, x < w - 1 ? j + 1 : -1, y > 0 ? j - w : -1, y < h - 1 ? j + w : -1};
            b[0] = x < b[0] ? x : b[0], b[2] = x > b[2] ? x : b[2];
            b[1] = y < b[1] ? y : b[1], b[3] = y > b[3] ? y : b[3];
            for (k = 0; k < 4; k++) {
                if (nb[k] >= 0 && skin[nb[k]]) {
                    skin[nb[k]] = 0;
                    stack[top++] = nb[k];
                }
            }
        }
        if (b[2] - b[0] < 23 || b[3] - b[1] < 23 || !(r = realloc(rects, (nfaces + 1) * 4 * sizeof *r))) continue;
        rects = r;
        r += 4 * nfaces++;
        r[0] = b[0], r[1] = b[1], r[2] = b[2] + 1, r[3] = b[3] + 1;
    }
    free(skin);
    free(stack);
    if (nfaces) qsort(rects, nfaces, 4 * sizeof *rects, cmp_xy);
    if (!(marks = malloc((nfaces * nmodel + 1) * 2 * sizeof *marks))) nfaces = 0;
    for (f = 0; f < nfaces; f++) {
        for (r = rects + 4 * f, k = 0; k < nmodel; k++) {
            marks[2 * (f * nmodel + k)] = (int) floor(r[0] + model[2 * k] * (r[2] - r[0]) + 0.5);
            marks[2 * (f * nmodel + k) + 1] = (int) floor(r[1] + model[2 * k + 1] * (r[3] - r[1]) + 0.5);
        }
    }
    return nfaces;
}

static void bbox(const int *p, int n, int *b) {   /* min x, min y, max x, max y of n points */
    int i, c;
    for (i = 0; i < 4; i++) b[i] = n ? p[i & 1] : 0;
    for (i = 0; i < 2 * n; i++) {
        c = i & 1;
        b[c] = p[i] < b[c] ? p[i] : b[c], b[c + 2] = p[i] > b[c + 2] ? p[i] : b[c + 2];
    }
}

static int clampi(int v, int lo, int hi) {
    return v < lo ? lo : v > hi ? hi : v;
}

/* out (ow x oh) at image point (l1 + x, t1 + y), mapped from landmark box b1 to b2 in src. */
static void map_face(int *out, int ow, int oh, const int *src, int sw, int sh, int l1, int t1, const int *b1, const int *b2) {
    double sx = b1[2] > b1[0] ? (double) (b2[2] - b2[0]) / (b1[2] - b1[0]) : 1;
    double sy = b1[3] > b1[1] ? (double) (b2[3] - b2[1]) / (b1[3] - b1[1]) : 1;
    int i;
    for (i = 0; i < ow * oh; i++) {
        int u = (int) floor(b2[0] + (l1 + i % ow - b1[0]) * sx + 0.5);
        int v = (int) floor(b2[1] + (t1 + i / ow - b1[1]) * sy + 0.5);
        out[i] = src[clampi(v, 0, sh - 1) * sw + clampi(u, 0, sw - 1)];
    }
}

static long long cross(Pt o, Pt a, Pt b) {
    return (long long) (a.x - o.x) * (b.y - o.y) - (long long) (a.y - o.y) * (b.x - o.x);
}

/* Convex hull of p (sorted in place) into h (room for n + 1), monotone chain; returns its size. */
static int hull(Pt *p, int n, Pt *h) {
    int i, k = 0, t;
    if (n < 3) return 0;
    qsort(p, n, sizeof *p, cmp_xy);
    for (i = 0; i < n; h[k++] = p[i++])
        while (k >= 2 && cross(h[k - 2], h[k - 1], p[i]) <= 0) k--;
    for (i = n - 2, t = k + 1; i >= 0; h[k++] = p[i--])
        while (k >= t && cross(h[k - 2], h[k - 1], p[i]) <= 0) k--;
    return k - 1;
}

static int inside(const Pt *h, int k, int x, int y) {
    Pt q = {x, y};
    int i;
    for (i = 0; i < k; i++)
        if (cross(h[i], h[(i + 1) % k], q) < 0) return 0;
    return k >= 3;
}

/* dst is the box at left, top of pic: inside the hull it keeps its face, shifted per channel to
 * the mean colour of pic there; outside it takes pic's pixels. */
static void clone(int *dst, int dw, int dh, const int *pic, int pw, int ph, const Pt *h, int k, int left, int top) {
    double shift[3] = {0, 0, 0};
    long cnt = 0;
    int i, c, pass;
    for (pass = 0; pass < 2; pass++) {
        for (i = 0; i < dw * dh; i++) {
            int p = pic[clampi(top + i / dw, 0, ph - 1) * pw + clampi(left + i % dw, 0, pw - 1)];
            unsigned q = 0xff;
            if (!inside(h, k, i % dw, i / dw)) {
                if (pass) dst[i] = p;
                continue;
            }
            for (c = 16; c >= 0; c -= 8) {   /* R, G, B */
                int v = (dst[i] >> c) & 255;
                if (!pass) shift[c / 8] += ((p >> c) & 255) - v;
                else q = q << 8 | clampi((int) floor(v + shift[c / 8] / cnt + 0.5), 0, 255);
            }
            if (pass) dst[i] = (int) q;
            else cnt++;
        }
    }
}

/* JNI side: Bitmap pixels through getWidth, getHeight, getPixels and setPixels. */
static int *get_pixels(JNIEnv *env, jobject bmp, int *w, int *h) {
    jclass c;
    jintArray a = NULL;
    int *px = NULL;
    if (!bmp) return NULL;
    c = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    if (!(*env)->ExceptionCheck(env)) *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    if (!(*env)->ExceptionCheck(env) && (a = (*env)->NewIntArray(env, *w * *h)) && (px = malloc((*w * *h + 1) * sizeof *px)))
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"), a, 0, *w, 0, 0, *w, *h);
    if (px && !(*env)->ExceptionCheck(env)) (*env)->GetIntArrayRegion(env, a, 0, *w * *h, px);
    else free(px), px = NULL;
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, c);
    return px;
}

static void set_pixels(JNIEnv *env, jobject bmp, const int *px, int w, int h) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    jintArray a = (*env)->NewIntArray(env, w * h);
    if (a) {
        (*env)->SetIntArrayRegion(env, a, 0, w * h, px);
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
    }
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, c);
}

static int *get_ints(JNIEnv *env, jintArray a, int *n) {
    int *p;
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    if ((p = malloc((*n + 1) * sizeof *p)) && *n) (*env)->GetIntArrayRegion(env, a, 0, *n, p);
    return p;
}

static jintArray new_ints(JNIEnv *env, const int *p, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    if (a && n) (*env)->SetIntArrayRegion(env, a, 0, n, p);
    return a;
}

JNIEXPORT void JNICALL Java_com_elvalia_faceswap_FaceSwapJNI_jniNativeClassInit(JNIEnv *env, jclass cls, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    (void) cls;
    if (!p) return;
    load_model(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

/* path is ignored: the model is the one jniNativeClassInit loaded. */
JNIEXPORT jint JNICALL Java_com_elvalia_faceswap_FaceSwapJNI_jniFaceDetectInit(JNIEnv *env, jclass cls, jobject bitmap,
        jstring path) {
    int w, h, n, *px = nmodel ? get_pixels(env, bitmap, &w, &h) : NULL;
    (void) cls, (void) path;
    clear_faces();
    if (!px) return 0;
    n = detect(px, w, h);
    free(px);
    return n;
}

JNIEXPORT jintArray JNICALL Java_com_elvalia_faceswap_FaceSwapJNI_jniGetFaceRect(JNIEnv *env, jclass cls) {
    (void) cls;
    return new_ints(env, rects, 4 * nfaces);
}

/* An index out of range gives an empty array. */
JNIEXPORT jintArray JNICALL Java_com_elvalia_faceswap_FaceSwapJNI_jniGetFaceLandmarks(JNIEnv *env, jclass cls, jint index) {
    int ok = index >= 0 && index < nfaces;
    (void) cls;
    return new_ints(env, ok ? marks + 2 * nmodel * index : NULL, ok ? 2 * nmodel : 0);
}

/* No-op: the GL renderer is not rebuilt. */
JNIEXPORT void JNICALL Java_com_elvalia_faceswap_FaceSwapJNI_jniStep(JNIEnv *env, jclass cls) {
    (void) env, (void) cls;
}

/* Fills blendMask (box 1's size) from dst by the two landmark boxes; of the boxes only box 1's
 * corner is used. */
JNIEXPORT void JNICALL Java_com_elvalia_faceswap_FaceSwapJNI_jniInit(JNIEnv *env, jclass cls, jint width, jint height,
        jobject src, jobject dst, jobject blendMask, jintArray pts1, jintArray pts2, jstring path,
        jint left1, jint top1, jint w1, jint h1, jint left2, jint top2, jint w2, jint h2) {
    int sw, sh, ow, oh, n1, n2, b1[4], b2[4];
    int *spx = get_pixels(env, dst, &sw, &sh), *out = spx ? get_pixels(env, blendMask, &ow, &oh) : NULL;
    int *p1 = get_ints(env, pts1, &n1), *p2 = get_ints(env, pts2, &n2);
    (void) cls, (void) width, (void) height, (void) src, (void) path;
    (void) w1, (void) h1, (void) left2, (void) top2, (void) w2, (void) h2;
    if (out && p1 && p2 && sw > 0 && sh > 0) {
        bbox(p1, n1 / 2, b1);
        bbox(p2, n2 / 2, b2);
        map_face(out, ow, oh, spx, sw, sh, left1, top1, b1, b2);
        set_pixels(env, blendMask, out, ow, oh);
    }
    free(spx), free(out), free(p1), free(p2);
}

JNIEXPORT void JNICALL Java_com_elvalia_faceswap_FaceSwapJNI_jniSeamlessClone(JNIEnv *env, jclass cls, jobject blend,
        jobject dst, jintArray points, jint left, jint top, jint width, jint height) {
    int pw, ph, dw, dh, n, i;
    int *pic = get_pixels(env, blend, &pw, &ph), *out = pic ? get_pixels(env, dst, &dw, &dh) : NULL;
    int *p = get_ints(env, points, &n);
    Pt *pt = malloc((n / 2 + 1) * sizeof *pt), *h = malloc((n / 2 + 2) * sizeof *h);
    (void) cls, (void) width, (void) height;
    if (out && p && pt && h && pw > 0 && ph > 0) {
        for (i = 0; i < n / 2; i++) {
            pt[i].x = p[2 * i] - left;
            pt[i].y = p[2 * i + 1] - top;
        }
        clone(out, dw, dh, pic, pw, ph, h, hull(pt, n / 2, h), left, top);
        set_pixels(env, dst, out, dw, dh);
    }
    free(pic), free(out), free(p), free(pt), free(h);
}
