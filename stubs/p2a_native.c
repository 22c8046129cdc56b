/*
 * Stand-in for the maker's native face-modelling engine, which no registry serves: the build
 * compiles this one file into libFUP2AClient.so (FUP2AClient) and libp2a_client.so (fuPTAClient).
 * It does no vision. Its bundles are UTF-8 text of key=value lines, and what it returns is computed
 * from its inputs: a result holds the key=value lines of its inputs, plus task_id (a checksum of the
 * first input) where none is there yet, and face_pup (the params) for the face-pup calls.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

typedef struct { char *p; size_t n; } buf;

static void put(buf *b, const char *s, size_t n) {
    b->p = realloc(b->p, b->n + n + 1);
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static int filled(JNIEnv *env, jbyteArray a) {
    return a && (*env)->GetArrayLength(env, a) > 0;
}

/* a NUL-terminated copy of a Java byte array; NULL for a null or empty one */
static char *copy(JNIEnv *env, jbyteArray a, size_t *n) {
    if (!filled(env, a)) return NULL;
    *n = (*env)->GetArrayLength(env, a);
    char *p = malloc(*n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *) p);
    p[*n] = 0;
    return p;
}

/* the '=' of the line [s, e) when it reads key=value, the key being letters, digits or '_' */
static const char *entry(const char *s, const char *e) {
    const char *k = s;
    while (k < e && (isalnum((unsigned char) *k) || *k == '_')) k++;
    if (k == s || k == e || *k != '=') return NULL;
    for (const char *c = k; c < e; c++) if ((unsigned char) *c < 0x20 && *c != '\t' && *c != '\r') return NULL;
    return k;
}

/* the start of the next entry from *at on, with its '=' in *eq and its end in *e */
static const char *next_entry(const char **at, const char *end, const char **eq, const char **e) {
    while (*at < end) {
        const char *s = *at;
        *e = memchr(s, '\n', end - s);
        if (!*e) *e = end;
        *at = *e + 1;
        if ((*eq = entry(s, *e))) return s;
    }
    return NULL;
}

static void add_entries(buf *b, const char *s, size_t n) {
    const char *at = s, *eq, *e, *l;
    while ((l = next_entry(&at, s + n, &eq, &e))) { put(b, l, e - l); put(b, "\n", 1); }
}

static char *value(const char *s, size_t n, const char *key) {
    const char *at = s, *eq, *e, *l;
    while ((l = next_entry(&at, s + n, &eq, &e)))
        if ((size_t) (eq - l) == strlen(key) && !memcmp(l, key, eq - l)) return strndup(eq + 1, e - eq - 1);
    return NULL;
}

/* a result bundle of the first input, the second (when not NULL), the face-pup params and a marking line */
static jbyteArray bundle(JNIEnv *env, jbyteArray first, jbyteArray second, jfloatArray pup, const char *mark) {
    buf r = {0};
    char line[64];
    size_t an, bn;
    char *a = copy(env, first, &an), *b = copy(env, second, &bn), *t;
    add_entries(&r, a, an);
    if (b) add_entries(&r, b, bn);
    if (!(t = r.p ? value(r.p, r.n, "task_id") : NULL)) {
        unsigned h = 0;
        for (size_t i = 0; i < an; i++) h = h * 31 + (unsigned char) a[i];
        put(&r, line, snprintf(line, sizeof line, "task_id=%u\n", h & 0x7fffffff));
    }
    if (pup) {
        jsize n = (*env)->GetArrayLength(env, pup);
        jfloat *f = (*env)->GetFloatArrayElements(env, pup, NULL);
        put(&r, "face_pup=", 9);
        for (jsize i = 0; i < n; i++) put(&r, line, snprintf(line, sizeof line, i ? ",%g" : "%g", f[i]));
        put(&r, "\n", 1);
        (*env)->ReleaseFloatArrayElements(env, pup, f, JNI_ABORT);
    }
    if (mark) { put(&r, mark, strlen(mark)); put(&r, "\n", 1); }
    jbyteArray out = (*env)->NewByteArray(env, r.n);
    (*env)->SetByteArrayRegion(env, out, 0, r.n, (jbyte *) r.p);
    free(a); free(b); free(t); free(r.p);
    return out;
}

static char *lookup(JNIEnv *env, const char *s, size_t n, jstring key) {
    if (!s || !key) return NULL;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    char *v = value(s, n, k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return v;
}

static char *lookup_in(JNIEnv *env, jbyteArray data, jstring key) {
    size_t n;
    char *d = copy(env, data, &n), *v = lookup(env, d, n, key);
    free(d);
    return v;
}

static jint as_int(char *v) {
    jint r = v ? (jint) strtol(v, NULL, 10) : 0;
    free(v);
    return r;
}

static jfloat as_float(char *v) {
    jfloat r = v ? strtof(v, NULL) : 0;
    free(v);
    return r;
}

static jfloatArray as_floats(JNIEnv *env, char *v) {
    if (!v) return NULL;
    jsize n = 1;
    for (char *c = v; *c; c++) n += *c == ',';
    jfloat *f = malloc(n * sizeof *f);
    char *c = v, *comma;
    for (jsize i = 0; i < n; i++) {
        f[i] = strtof(c, NULL);
        c = (comma = strchr(c, ',')) ? comma + 1 : c + strlen(c);
    }
    jfloatArray out = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, out, 0, n, f);
    free(f); free(v);
    return out;
}

static jstring version(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "stand-in 1.0 (no face-modelling engine)");
}

/* ---------------- P2AClientInterface ---------------- */

static jfieldID expr_f, customize_f, high_f, low_f;

#define P2A(name) JNICALL Java_com_faceunity_p2a_1client_P2AClientInterface_##name

JNIEXPORT jstring P2A(getVersion)(JNIEnv *env, jclass c) { return version(env); }

JNIEXPORT jboolean P2A(fuP2ASetData)(JNIEnv *env, jclass c, jbyteArray data) { return filled(env, data); }

JNIEXPORT jboolean P2A(fuP2ASetAuth)(JNIEnv *env, jclass c, jbyteArray data) { return JNI_FALSE; }

JNIEXPORT void P2A(00024HeadData_initJniFiledIDs)(JNIEnv *env, jobject o) {
    jclass c = (*env)->GetObjectClass(env, o);
    expr_f = (*env)->GetFieldID(env, c, "expr_bundle", "[B");
    customize_f = (*env)->GetFieldID(env, c, "customize_bundle", "[B");
}

JNIEXPORT void P2A(00024PinchingFaceData_initJniFiledIDs)(JNIEnv *env, jobject o) {
    jclass c = (*env)->GetObjectClass(env, o);
    high_f = (*env)->GetFieldID(env, c, "high_head_bundle", "[B");
    low_f = (*env)->GetFieldID(env, c, "low_head_bundle", "[B");
}

/* fills a pair of bundles of out; the second carries the marking line */
static jint pair(JNIEnv *env, jbyteArray head, jfloatArray pup, jobject out, jfieldID first, jfieldID second, const char *mark) {
    if (!filled(env, head) || !out) return -1;
    (*env)->SetObjectField(env, out, first, bundle(env, head, NULL, pup, NULL));
    (*env)->SetObjectField(env, out, second, bundle(env, head, NULL, pup, mark));
    return 0;
}

JNIEXPORT jbyteArray P2A(fuP2AProcessHead)(JNIEnv *env, jclass c, jbyteArray data) {
    return filled(env, data) ? bundle(env, data, NULL, NULL, NULL) : NULL;
}

JNIEXPORT jint P2A(fuP2AProcessHeadSeperateBundle)(JNIEnv *env, jclass c, jbyteArray data, jobject head) {
    return pair(env, data, NULL, head, expr_f, customize_f, "customize=1");
}

JNIEXPORT jbyteArray P2A(fuP2AProcessDeform)(JNIEnv *env, jclass c, jbyteArray image, jbyteArray head) {
    return filled(env, image) && filled(env, head) ? bundle(env, image, head, NULL, NULL) : NULL;
}

JNIEXPORT jbyteArray P2A(fuP2AProcessDeformWithServerData)(JNIEnv *env, jclass c, jbyteArray image, jbyteArray server) {
    return filled(env, image) && filled(env, server) ? bundle(env, image, server, NULL, NULL) : NULL;
}

JNIEXPORT jint P2A(fuP2AGetInfo)(JNIEnv *env, jclass c, jbyteArray data, jstring key) {
    return as_int(lookup_in(env, data, key));
}

JNIEXPORT jfloat P2A(fuP2AGetInfoFloat)(JNIEnv *env, jclass c, jbyteArray data, jstring key) {
    return as_float(lookup_in(env, data, key));
}

JNIEXPORT jfloatArray P2A(fuP2AGetInfoFloats)(JNIEnv *env, jclass c, jbyteArray data, jstring key) {
    return as_floats(env, lookup_in(env, data, key));
}

JNIEXPORT jbyteArray P2A(fuP2AProcessHeadFacePup)(JNIEnv *env, jclass c, jbyteArray head, jfloatArray params) {
    return filled(env, head) && params ? bundle(env, head, NULL, params, NULL) : NULL;
}

JNIEXPORT jint P2A(fuP2AProcessHeadFacePupSeperateBundle)(JNIEnv *env, jclass c, jbyteArray head, jfloatArray params, jobject out) {
    return params ? pair(env, head, params, out, expr_f, customize_f, "customize=1") : -1;
}

JNIEXPORT jint P2A(fuPTAProcessHeadFacePupSeperateBundle)(JNIEnv *env, jclass c, jbyteArray head, jfloatArray params, jobject out) {
    return params ? pair(env, head, params, out, high_f, low_f, "lowp=1") : -1;
}

/* ---------------- fuPTAClient ---------------- */

static jfieldID bundle_f, expr_only_f, lowp_f;
static char *pta_data, *info;
static size_t pta_n, info_n;

#define PTA(name) JNICALL Java_com_faceunity_p2a_1client_fuPTAClient_##name

JNIEXPORT jstring PTA(getVersion)(JNIEnv *env, jclass c) { return version(env); }

JNIEXPORT void PTA(00024HeadData_initJniFiledIDs)(JNIEnv *env, jobject o) {
    jclass c = (*env)->GetObjectClass(env, o);
    bundle_f = (*env)->GetFieldID(env, c, "bundle", "[B");
    expr_only_f = (*env)->GetFieldID(env, c, "bundle_expr_only", "[B");
    lowp_f = (*env)->GetFieldID(env, c, "bundle_lowp", "[B");
}

/* puts a copy of data in place of the kept one (none for a null or empty array); true when there is one */
static jboolean keep(JNIEnv *env, jbyteArray data, char **kept, size_t *n) {
    free(*kept);
    return (*kept = copy(env, data, n)) != NULL;
}

JNIEXPORT jboolean PTA(fuPTASetData)(JNIEnv *env, jclass c, jbyteArray data) { return keep(env, data, &pta_data, &pta_n); }

JNIEXPORT void PTA(fuPTAReleaseData)(JNIEnv *env, jclass c) { keep(env, NULL, &pta_data, &pta_n); }

JNIEXPORT jboolean PTA(fuPTASetAuth)(JNIEnv *env, jclass c, jbyteArray auth) { return JNI_FALSE; }

static jboolean process(JNIEnv *env, jobject head, jbyteArray data, jfloatArray pup, jboolean expr_only, jboolean lowp) {
    if (!pta_data || !head || !filled(env, data)) return JNI_FALSE;
    (*env)->SetObjectField(env, head, bundle_f, bundle(env, data, NULL, pup, NULL));
    if (expr_only) (*env)->SetObjectField(env, head, expr_only_f, bundle(env, data, NULL, pup, "expr_only=1"));
    if (lowp) (*env)->SetObjectField(env, head, lowp_f, bundle(env, data, NULL, pup, "lowp=1"));
    return JNI_TRUE;
}

JNIEXPORT jboolean PTA(fuPTAProcessHead)(JNIEnv *env, jclass c, jobject head, jbyteArray data, jboolean expr_only, jboolean lowp) {
    return process(env, head, data, NULL, expr_only, lowp);
}

JNIEXPORT jboolean PTA(fuPTAProcessHeadFacePup)(JNIEnv *env, jclass c, jobject head, jbyteArray data, jfloatArray score, jboolean expr_only, jboolean lowp) {
    return score ? process(env, head, data, score, expr_only, lowp) : JNI_FALSE;
}

JNIEXPORT jbyteArray PTA(fuPTAProcessDeform)(JNIEnv *env, jclass c, jbyteArray head, jbyteArray adjust) {
    return pta_data && filled(env, head) && filled(env, adjust) ? bundle(env, head, adjust, NULL, NULL) : NULL;
}

JNIEXPORT jbyteArray PTA(fuPTADeformBrow)(JNIEnv *env, jclass c, jbyteArray head, jbyteArray adjust) {
    return pta_data && filled(env, head) && filled(env, adjust) ? bundle(env, head, adjust, NULL, "brow=1") : NULL;
}

JNIEXPORT jboolean PTA(fuPTAInfoInit)(JNIEnv *env, jclass c, jbyteArray data) { return keep(env, data, &info, &info_n); }

JNIEXPORT void PTA(fuPTAInfoRelease)(JNIEnv *env, jclass c) { keep(env, NULL, &info, &info_n); }

JNIEXPORT jint PTA(fuPTAInfoGetInt)(JNIEnv *env, jclass c, jstring key) {
    return as_int(lookup(env, info, info_n, key));
}

JNIEXPORT jfloat PTA(fuPTAInfoGetFloat)(JNIEnv *env, jclass c, jstring key) {
    return as_float(lookup(env, info, info_n, key));
}

JNIEXPORT jfloatArray PTA(fuPTAInfoGetFloatVec)(JNIEnv *env, jclass c, jstring key) {
    return as_floats(env, lookup(env, info, info_n, key));
}

JNIEXPORT jstring PTA(fuPTAInfoGetString)(JNIEnv *env, jclass c, jstring key) {
    char *v = lookup(env, info, info_n, key);
    jstring s = v ? (*env)->NewStringUTF(env, v) : NULL;
    free(v);
    return s;
}
