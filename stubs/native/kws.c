/* Stand-in for libkws.so, the native neural keyword spotter behind the SWIG wrapper
 * com.baidu.svail.triggerword.KeywordSpotterJNI (KWS, DataVec, FloatVec, StringVec). The spotting
 * is handed to Debian's pocketsphinx (libpocketsphinx in keyword mode, model pocketsphinx-en-us);
 * the model folder passed in is not read. A keyword of dictionary words with threshold t is
 * spotted when its path is at least e^-t as likely as pocketsphinx's best phone sequence; its
 * score is then -ln of that ratio, under t (FLT_MAX while not spotted). Written from the Java
 * callers. */
#include <jni.h>
#include <ctype.h>
#include <float.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <pocketsphinx.h>

#define FN(name) JNICALL Java_com_baidu_svail_triggerword_KeywordSpotterJNI_##name
#define MODEL "/usr/share/pocketsphinx/model/en-us"
#define KWS_MAX 1500     /* pocketsphinx 0.8 takes this off a detection's log ratio (kws_search.c) */
#define SENSCR_SHIFT 10  /* and keeps it shifted right by this many bits (hmm.h) */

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

/* The Java side calls a spotter from its message thread and from the thread that starts and stops
 * it: the calls below take turns. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The spotter: keywords with thresholds and scores, and a pocketsphinx decoder whose keyword
 * search ("kws<n>") is rebuilt when keywords were added. */
typedef struct {
    ps_decoder_t *ps;
    int search, dirty, started; /* number of the search, keywords added since, utterance open */
    StringVec words; FloatVec thresholds, scores;
} KWS;

/* Each keyword's score: that of its best detection in the utterance so far. */
static void score(KWS *k) {
    logmath_t *lm = ps_get_logmath(k->ps);
    int a, l, b;
    for (long i = 0; i < k->words.n; i++) k->scores.v[i] = FLT_MAX;
    for (ps_seg_t *s = k->search ? ps_seg_iter(k->ps) : NULL; s; s = ps_seg_next(s)) {
        float sc = (float)-logmath_log_to_ln(lm, (ps_seg_prob(s, &a, &l, &b) + KWS_MAX) * (1 << SENSCR_SHIFT));
        for (long i = 0; i < k->words.n; i++)
            if (!strcasecmp(ps_seg_word(s), k->words.v[i]) && sc < k->scores.v[i]) k->scores.v[i] = sc;
    }
}

/* Hands the keywords to pocketsphinx as a keyphrase list, threshold t as the least ratio e^-t,
 * and opens an utterance. */
static void rebuild(KWS *k) {
    char path[] = "/tmp/kwsXXXXXX", name[16], old[16];
    FILE *f = fdopen(mkstemp(path), "w");
    for (long i = 0; i < k->words.n; i++) {
        if (!*k->words.v[i]) continue;
        for (char *c = k->words.v[i]; *c; c++) fputc(tolower((unsigned char)*c), f);
        fprintf(f, "/%g/\n", exp(-k->thresholds.v[i]));
    }
    fclose(f);
    if (k->started) ps_end_utt(k->ps);
    snprintf(old, sizeof old, "kws%d", k->search);
    snprintf(name, sizeof name, "kws%d", k->search + 1);
    if (ps_set_kws(k->ps, name, path) == 0 && ps_set_search(k->ps, name) == 0) {
        ps_unset_search(k->ps, old);
        k->search++;
    }
    unlink(path);
    k->started = k->search && ps_start_utt(k->ps) == 0;
    k->dirty = 0;
}

JNIEXPORT jlong FN(new_1KWS)(JNIEnv *env, jclass c, jstring folder, jlong rate) {
    KWS *k = calloc(1, sizeof(KWS));
    char samprate[32];
    snprintf(samprate, sizeof samprate, "%ld", (long)rate);
    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", MODEL "/en-us", "-dict", MODEL "/cmudict-en-us.dict",
                                   "-samprate", samprate, "-logfn", "/dev/null", NULL);
    k->ps = config ? ps_init(config) : NULL;
    cmd_ln_free_r(config);
    if (!k->ps) {
        free(k);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "pocketsphinx: no model in " MODEL);
        return 0;
    }
    return (jlong)(intptr_t)k;
}

JNIEXPORT void FN(KWS_1add_1keyword)(JNIEnv *env, jclass c, jlong p, jobject o, jstring word, jfloat threshold) {
    KWS *k = (KWS *)(intptr_t)p;
    pthread_mutex_lock(&lock);
    PUSH(&k->words, utf(env, word));
    PUSH(&k->thresholds, threshold);
    PUSH(&k->scores, FLT_MAX);
    k->dirty = 1;
    score(k);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(KWS_1add_1data_1_1SWIG_10)(JNIEnv *env, jclass c, jlong p, jobject o, jlong d, jobject dv, jboolean last) {
    KWS *k = (KWS *)(intptr_t)p;
    DataVec *data = (DataVec *)(intptr_t)d;
    pthread_mutex_lock(&lock);
    if (k->dirty) rebuild(k);
    else if (!k->started && k->search) k->started = ps_start_utt(k->ps) == 0;
    if (k->started) {
        ps_process_raw(k->ps, data->v, data->n, FALSE, FALSE);
        if (last) {
            ps_end_utt(k->ps);
            k->started = 0;
        }
    }
    score(k);
    pthread_mutex_unlock(&lock);
}

/* Forgets the audio heard so far (and so the detections); the keywords stay. */
JNIEXPORT void FN(KWS_1clear)(JNIEnv *env, jclass c, jlong p, jobject o) {
    KWS *k = (KWS *)(intptr_t)p;
    pthread_mutex_lock(&lock);
    if (k->started) {
        ps_end_utt(k->ps);
        k->started = ps_start_utt(k->ps) == 0;
    }
    score(k);
    pthread_mutex_unlock(&lock);
}

static jlong copy_floats(FloatVec *from) {
    FloatVec *v = calloc(1, sizeof(FloatVec));
    pthread_mutex_lock(&lock);
    for (long i = 0; i < from->n; i++) PUSH(v, from->v[i]);
    pthread_mutex_unlock(&lock);
    return (jlong)(intptr_t)v;
}

JNIEXPORT jlong FN(KWS_1kw_1ctcs)(JNIEnv *env, jclass c, jlong p, jobject o) { return copy_floats(&((KWS *)(intptr_t)p)->scores); }
JNIEXPORT jlong FN(KWS_1kw_1thresholds)(JNIEnv *env, jclass c, jlong p, jobject o) { return copy_floats(&((KWS *)(intptr_t)p)->thresholds); }
JNIEXPORT jlong FN(KWS_1kw_1keywords)(JNIEnv *env, jclass c, jlong p, jobject o) {
    KWS *k = (KWS *)(intptr_t)p;
    StringVec *v = calloc(1, sizeof(StringVec));
    pthread_mutex_lock(&lock);
    for (long i = 0; i < k->words.n; i++) PUSH(v, strdup(k->words.v[i]));
    pthread_mutex_unlock(&lock);
    return (jlong)(intptr_t)v;
}

JNIEXPORT void FN(delete_1KWS)(JNIEnv *env, jclass c, jlong p) {
    KWS *k = (KWS *)(intptr_t)p;
    for (long i = 0; i < k->words.n; i++) free(k->words.v[i]);
    free(k->words.v);
    free(k->thresholds.v);
    free(k->scores.v);
    ps_free(k->ps);
    free(k);
}
