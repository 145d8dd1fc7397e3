/* Stand-in for libkws.so, the native neural keyword spotter behind the SWIG wrapper
 * com.baidu.svail.triggerword.KeywordSpotterJNI (KWS, DataVec, FloatVec, StringVec). No network
 * runs and the model folder is not read: each keyword's score is the loudness of the latest
 * stretch of audio as long as the word (100 ms per letter, i.e. UTF-8 byte), in dB below full
 * scale (100 until that much audio has come in), so speaking loud enough drives the score under
 * the keyword's threshold. Written from the Java callers. */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_baidu_svail_triggerword_KeywordSpotterJNI_##name
#define HIST 500        /* frame energies kept: 5 s of 10 ms frames */
#define QUIET 100.0f    /* score with no (or too little) audio */

/* Vectors: the wrappers own what new_* and the KWS getters return and free it with delete_*. */
typedef struct { long n, cap; short *v; } DataVec;
typedef struct { long n, cap; float *v; } FloatVec;
typedef struct { long n, cap; char **v; } StringVec;

#define PUSH(vec, x) do { if ((vec)->n == (vec)->cap) { (vec)->cap = (vec)->cap * 2 + 8; \
    (vec)->v = realloc((vec)->v, (vec)->cap * sizeof(*(vec)->v)); } (vec)->v[(vec)->n++] = (x); } while (0)

#define NUMVEC(T, J, E) \
JNIEXPORT jlong FN(new_1##T##_1_1SWIG_10)(JNIEnv *env, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(T)); } \
JNIEXPORT jlong FN(new_1##T##_1_1SWIG_11)(JNIEnv *env, jclass c, jlong n) { \
    T *v = calloc(1, sizeof(T)); v->n = v->cap = n; v->v = calloc(n ? n : 1, sizeof(E)); return (jlong)(intptr_t)v; } \
JNIEXPORT jlong FN(T##_1size)(JNIEnv *env, jclass c, jlong p, jobject o) { return ((T *)(intptr_t)p)->n; } \
JNIEXPORT void FN(T##_1add)(JNIEnv *env, jclass c, jlong p, jobject o, J x) { PUSH((T *)(intptr_t)p, x); } \
JNIEXPORT J FN(T##_1get)(JNIEnv *env, jclass c, jlong p, jobject o, jint i) { return ((T *)(intptr_t)p)->v[i]; } \
JNIEXPORT void FN(T##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jint i, J x) { ((T *)(intptr_t)p)->v[i] = x; } \
JNIEXPORT void FN(delete_1##T)(JNIEnv *env, jclass c, jlong p) { T *v = (T *)(intptr_t)p; free(v->v); free(v); }

NUMVEC(DataVec, jshort, short)
NUMVEC(FloatVec, jfloat, float)

static char *utf(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

JNIEXPORT jlong FN(new_1StringVec_1_1SWIG_10)(JNIEnv *env, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(StringVec)); }
JNIEXPORT jlong FN(new_1StringVec_1_1SWIG_11)(JNIEnv *env, jclass c, jlong n) {
    StringVec *v = calloc(1, sizeof(StringVec));
    v->n = v->cap = n;
    v->v = calloc(n ? n : 1, sizeof(char *));
    for (long i = 0; i < n; i++) v->v[i] = strdup("");
    return (jlong)(intptr_t)v;
}
JNIEXPORT jlong FN(StringVec_1size)(JNIEnv *env, jclass c, jlong p, jobject o) { return ((StringVec *)(intptr_t)p)->n; }
JNIEXPORT void FN(StringVec_1add)(JNIEnv *env, jclass c, jlong p, jobject o, jstring x) { PUSH((StringVec *)(intptr_t)p, utf(env, x)); }
JNIEXPORT jstring FN(StringVec_1get)(JNIEnv *env, jclass c, jlong p, jobject o, jint i) {
    return (*env)->NewStringUTF(env, ((StringVec *)(intptr_t)p)->v[i]);
}
JNIEXPORT void FN(StringVec_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jint i, jstring x) {
    StringVec *v = (StringVec *)(intptr_t)p;
    free(v->v[i]);
    v->v[i] = utf(env, x);
}
JNIEXPORT void FN(delete_1StringVec)(JNIEnv *env, jclass c, jlong p) {
    StringVec *v = (StringVec *)(intptr_t)p;
    for (long i = 0; i < v->n; i++) free(v->v[i]);
    free(v->v);
    free(v);
}

/* The spotter: keywords with thresholds and scores, and the energy of each 10 ms frame heard. */
typedef struct {
    int frame;                 /* samples per frame */
    double acc; int accn;      /* the frame being filled */
    double energy[HIST]; long frames;
    StringVec words; FloatVec thresholds, scores;
} KWS;

static void score(KWS *k) {
    for (long i = 0; i < k->words.n; i++) {
        long win = 10 * (long)strlen(k->words.v[i]);
        float s = QUIET;
        if (win > HIST) win = HIST;
        if (win > 0 && k->frames >= win) {
            double sum = 0;
            for (long f = k->frames - win; f < k->frames; f++) sum += k->energy[f % HIST];
            if (sum > 0) s = (float)(10 * log10(32768.0 * 32768.0 * win / sum));
            if (s > QUIET) s = QUIET;
        }
        k->scores.v[i] = s;
    }
}

static void end_frame(KWS *k) {
    k->energy[k->frames++ % HIST] = k->acc / k->accn;
    k->acc = 0;
    k->accn = 0;
}

JNIEXPORT jlong FN(new_1KWS)(JNIEnv *env, jclass c, jstring folder, jlong rate) {
    KWS *k = calloc(1, sizeof(KWS));
    k->frame = rate >= 100 ? (int)(rate / 100) : 1;
    return (jlong)(intptr_t)k;
}

JNIEXPORT void FN(KWS_1add_1keyword)(JNIEnv *env, jclass c, jlong p, jobject o, jstring word, jfloat threshold) {
    KWS *k = (KWS *)(intptr_t)p;
    PUSH(&k->words, utf(env, word));
    PUSH(&k->thresholds, threshold);
    PUSH(&k->scores, QUIET);
    score(k);
}

JNIEXPORT void FN(KWS_1add_1data_1_1SWIG_10)(JNIEnv *env, jclass c, jlong p, jobject o, jlong d, jobject dv, jboolean last) {
    KWS *k = (KWS *)(intptr_t)p;
    DataVec *data = (DataVec *)(intptr_t)d;
    for (long i = 0; i < data->n; i++) {
        k->acc += (double)data->v[i] * data->v[i];
        if (++k->accn == k->frame) end_frame(k);
    }
    if (last && k->accn > 0) end_frame(k);
    score(k);
}

/* Forgets the audio heard so far; the keywords stay. */
JNIEXPORT void FN(KWS_1clear)(JNIEnv *env, jclass c, jlong p, jobject o) {
    KWS *k = (KWS *)(intptr_t)p;
    k->frames = 0;
    k->acc = 0;
    k->accn = 0;
    score(k);
}

static jlong copy_floats(FloatVec *from) {
    FloatVec *v = calloc(1, sizeof(FloatVec));
    for (long i = 0; i < from->n; i++) PUSH(v, from->v[i]);
    return (jlong)(intptr_t)v;
}

JNIEXPORT jlong FN(KWS_1kw_1ctcs)(JNIEnv *env, jclass c, jlong p, jobject o) { return copy_floats(&((KWS *)(intptr_t)p)->scores); }
JNIEXPORT jlong FN(KWS_1kw_1thresholds)(JNIEnv *env, jclass c, jlong p, jobject o) { return copy_floats(&((KWS *)(intptr_t)p)->thresholds); }
JNIEXPORT jlong FN(KWS_1kw_1keywords)(JNIEnv *env, jclass c, jlong p, jobject o) {
    KWS *k = (KWS *)(intptr_t)p;
    StringVec *v = calloc(1, sizeof(StringVec));
    for (long i = 0; i < k->words.n; i++) PUSH(v, strdup(k->words.v[i]));
    return (jlong)(intptr_t)v;
}

JNIEXPORT void FN(delete_1KWS)(JNIEnv *env, jclass c, jlong p) {
    KWS *k = (KWS *)(intptr_t)p;
    for (long i = 0; i < k->words.n; i++) free(k->words.v[i]);
    free(k->words.v);
    free(k->thresholds.v);
    free(k->scores.v);
    free(k);
}
