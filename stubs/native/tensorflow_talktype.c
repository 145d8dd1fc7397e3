/* Stand-in for the neural swipe decoder of the native library tensorflow_talktype, behind
 * com.baidu.research.talktype.util.TensorFlowHelper: here a plain geometric matcher over the word list;
 * the graph file is not read and lmWeight, blank and beamSize are unused. The word list and denorm.txt
 * are read through the AssetManager. A path (model units: 375 x 216, y = 0 at the keyboard's bottom)
 * matches a word whose first letter is the key under its first point and whose last letter the key
 * under its last, and whose letters the path passes in order, each within a key width. Its score, lower
 * is better: the mean distance of the letters' keys to the path (in order) + the mean distance of the
 * path's points to the word's own path through its keys + PRIOR * ln(1 + rank in the word list). The
 * best MAX_OUT words come back in their written form. Time stamps and isLast are unused: each call
 * decodes the whole path it is given. Written from the Java callers. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_baidu_research_talktype_util_TensorFlowHelper_##name
#define W 375.0f           /* keyboard width, model units */
#define H 216.0f           /* keyboard height */
#define KW (W / 10)        /* key width */
#define RH (H / 4)         /* row height */
#define PRIOR 1.0f         /* weight of the word list's frequency order */
#define MAX_OUT 8
#define PREFIX "file:///android_asset/"

/* The text keyboard (res/xml/kbd_qwerty.xml): letter rows from the top and their left offsets. */
static const char *rows[3] = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
static const float offs[3] = {0, KW / 2, 1.5f * KW};
static float kx[26], ky[26];

static char *vocab_buf, *denorm_buf, **words, **norms, **written;
static int nwords, ndenorm;

static int key_at(float x, float y) {
    int r = (int)((H - y) / RH), i;
    r = r < 0 ? 0 : r > 2 ? 2 : r;
    i = (int)floorf((x - offs[r]) / KW);
    i = i < 0 ? 0 : i >= (int)strlen(rows[r]) ? (int)strlen(rows[r]) - 1 : i;
    return rows[r][i] - 'a';
}

/* Distance of point (px, py) to the segment (ax, ay)-(bx, by). */
static float seg_dist(float px, float py, float ax, float ay, float bx, float by) {
    float dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy, t = 0;
    if (len2 > 0) t = ((px - ax) * dx + (py - ay) * dy) / len2;
    t = t < 0 ? 0 : t > 1 ? 1 : t;
    return hypotf(px - ax - t * dx, py - ay - t * dy);
}

/* Reads a whole asset through AssetManager.open and InputStream.read/close; NULL if it can't be opened. */
static char *read_asset(JNIEnv *env, jobject am, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jstring name = (*env)->NewStringUTF(env, strncmp(p, PREFIX, strlen(PREFIX)) ? p : p + strlen(PREFIX));
    (*env)->ReleaseStringUTFChars(env, path, p);
    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am), "open",
            "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, am, open, name);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    jclass cls = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, cls, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, cls, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, 8192);
    char *buf = malloc(1);
    long n = 0;
    jint k;
    while ((k = (*env)->CallIntMethod(env, in, read, chunk)) > 0) {
        buf = realloc(buf, n + k + 1);
        (*env)->GetByteArrayRegion(env, chunk, 0, k, (jbyte *)buf + n);
        n += k;
    }
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    buf[n] = 0;
    return buf;
}

/* Cuts buf into its non-empty lines in place; returns them (NULL-terminated) and their count in *n. */
static char **lines(char *buf, int *n) {
    char **v = malloc(sizeof(char *)), *s;
    *n = 0;
    for (s = strtok(buf, "\r\n"); s; s = strtok(NULL, "\r\n")) {
        v = realloc(v, (*n + 2) * sizeof(char *));
        v[(*n)++] = s;
    }
    v[*n] = NULL;
    return v;
}

JNIEXPORT jint FN(initializeTensorFlow)(JNIEnv *env, jobject self, jobject am, jstring model,
        jstring vocab, jstring denorm, jfloat lm_weight, jint blank, jint beam) {
    for (int r = 0; r < 3; r++)
        for (int i = 0; rows[r][i]; i++) {
            kx[rows[r][i] - 'a'] = offs[r] + KW * (i + 0.5f);
            ky[rows[r][i] - 'a'] = H - RH * (r + 0.5f);
        }
    free(vocab_buf); free(denorm_buf); free(words); free(norms); free(written);
    words = norms = written = NULL;
    nwords = ndenorm = 0;
    vocab_buf = read_asset(env, am, vocab);
    denorm_buf = read_asset(env, am, denorm);
    if (!vocab_buf || !denorm_buf) return -1;
    words = lines(vocab_buf, &nwords);
    norms = lines(denorm_buf, &ndenorm);
    written = malloc((ndenorm + 1) * sizeof(char *));
    for (int i = 0; i < ndenorm; i++) {     /* "norm<tab or space>written" */
        char *s = norms[i] + strcspn(norms[i], " \t");
        if (*s) *s++ = 0;
        written[i] = s + strspn(s, " \t");
    }
    return 0;
}

/* Score of word w on the path (lower is better), or INFINITY when the path doesn't pass its letters. */
static float score(const char *w, const float *x, const float *y, int n) {
    int len = (int)strlen(w), nseg = n > 1 ? n - 1 : 1;
    float *prev = malloc(2 * nseg * sizeof(float)), *cur = prev + nseg, a, b = 0;
    for (int i = 0; i < len; i++) {         /* letters -> path: letter i on segment j, j not decreasing */
        int c = w[i] - 'a';
        float best = INFINITY;
        for (int j = 0; j < nseg; j++) {
            int e = j + 1 < n ? j + 1 : j;
            float d = seg_dist(kx[c], ky[c], x[j], y[j], x[e], y[e]);
            if (i > 0 && prev[j] < best) best = prev[j];
            cur[j] = d < KW ? d + (i > 0 ? best : 0) : INFINITY;
        }
        memcpy(prev, cur, nseg * sizeof(float));
    }
    a = INFINITY;
    for (int j = 0; j < nseg; j++) if (prev[j] < a) a = prev[j];
    free(prev);
    if (isinf(a)) return INFINITY;
    for (int k = 0; k < n; k++) {           /* path -> the word's own path through its keys */
        float d = INFINITY;
        for (int i = 0; i < len; i++) {
            int c = w[i] - 'a', e = w[i + 1 < len ? i + 1 : i] - 'a';
            float di = seg_dist(x[k], y[k], kx[c], ky[c], kx[e], ky[e]);
            if (di < d) d = di;
        }
        b += d;
    }
    return a / len + b / n;
}

JNIEXPORT jobject FN(getSuggestions)(JNIEnv *env, jobject self, jfloatArray t, jfloatArray xs,
        jfloatArray ys, jboolean is_last) {
    jclass list_cls = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, list_cls, (*env)->GetMethodID(env, list_cls, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, list_cls, "add", "(Ljava/lang/Object;)Z");
    int n = (*env)->GetArrayLength(env, xs), ny = (*env)->GetArrayLength(env, ys), found = 0;
    if (ny < n) n = ny;
    if (!words || n == 0) return list;
    float *x = malloc(2 * n * sizeof(float)), *y = x + n, best[MAX_OUT];
    const char *top[MAX_OUT];
    (*env)->GetFloatArrayRegion(env, xs, 0, n, x);
    (*env)->GetFloatArrayRegion(env, ys, 0, n, y);
    int first = key_at(x[0], y[0]), last = key_at(x[n - 1], y[n - 1]);
    for (int r = 0; r < nwords; r++) {
        const char *w = words[r];
        int len = (int)strlen(w);
        if (w[0] - 'a' != first || w[len - 1] - 'a' != last || strspn(w, "abcdefghijklmnopqrstuvwxyz") != (size_t)len)
            continue;
        float s = score(w, x, y, n) + PRIOR * logf(1.0f + r);
        if (isinf(s) || (found == MAX_OUT && s >= best[MAX_OUT - 1])) continue;
        int i = found < MAX_OUT ? found++ : MAX_OUT - 1;
        for (; i > 0 && best[i - 1] > s; i--) { best[i] = best[i - 1]; top[i] = top[i - 1]; }
        best[i] = s;
        top[i] = w;
    }
    free(x);
    for (int i = 0; i < found; i++) {
        const char *out = top[i];
        for (int d = 0; d < ndenorm; d++) if (!strcmp(norms[d], out)) out = written[d];
        jstring s = (*env)->NewStringUTF(env, out);
        (*env)->CallBooleanMethod(env, list, add, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return list;
}
