/*
 * Stand-in for the native core "cryptowatch" (its screens and balance checks are not part of these
 * sources). Each call prints one line to stderr and keeps its last value in a Java system property
 * (cryptowatch.text = "key=value", cryptowatch.back / cryptowatch.resume = call counts) for tests.
 * nativeBgCheck(dir) returns the text of dir/bgcheck.txt, or "" when there is none.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void keep(JNIEnv *env, const char *key, const char *value) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, sys, set, (*env)->NewStringUTF(env, key),
        (*env)->NewStringUTF(env, value));
}

static int backs, resumes;

static void count(JNIEnv *env, const char *key, const char *name, int *n) {
    char buf[16];
    snprintf(buf, sizeof buf, "%d", ++*n);
    fprintf(stderr, "%s\n", name);
    keep(env, key, buf);
}

JNIEXPORT void JNICALL Java_com_quatato_cryptowatch_MainActivity_nativeBack(JNIEnv *env, jobject self) {
    count(env, "cryptowatch.back", "nativeBack", &backs);
}

JNIEXPORT void JNICALL Java_com_quatato_cryptowatch_MainActivity_nativeResume(JNIEnv *env, jobject self) {
    count(env, "cryptowatch.resume", "nativeResume", &resumes);
}

JNIEXPORT void JNICALL Java_com_quatato_cryptowatch_MainActivity_nativeText(JNIEnv *env, jobject self,
                                                                           jstring key, jstring value) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    size_t len = strlen(k) + strlen(v) + 2;
    char *kv = malloc(len);
    snprintf(kv, len, "%s=%s", k, v);
    fprintf(stderr, "nativeText %s: %s\n", k, v);
    keep(env, "cryptowatch.text", kv);
    free(kv);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jstring JNICALL Java_com_quatato_cryptowatch_BgWorker_nativeBgCheck(JNIEnv *env, jclass cls, jstring dir) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/bgcheck.txt", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    char buf[8192] = "";
    FILE *f = fopen(path, "rb");
    if (f) { buf[fread(buf, 1, sizeof buf - 1, f)] = 0; fclose(f); }
    fprintf(stderr, "nativeBgCheck: %s\n", f ? path : "(none)");
    return (*env)->NewStringUTF(env, buf);
}
