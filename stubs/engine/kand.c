/*
 * Stand-in for the game's native engine (libvfp, libneon, libkand), which is not part of this
 * source. It implements every native method of com.quanenia.minininjasmobiletm.Kernel in the
 * plainest way: each call is logged with its arguments through android.util.Log (tag KAND), and
 * returns a plain value: booleans answer true, numbers 0. Built by the Maven build with gcc.
 */
#include <jni.h>
#include <stdio.h>

#define K(name) Java_com_quanenia_minininjasmobiletm_Kernel_##name

static void say(JNIEnv *env, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "KAND");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void sayInts(JNIEnv *env, const char *name, int n, const jint *v)
{
    char buf[256];
    int len = snprintf(buf, sizeof buf, "%s(", name);
    for (int i = 0; i < n; i++)
        len += snprintf(buf + len, sizeof buf - len, i ? ", %d" : "%d", v[i]);
    snprintf(buf + len, sizeof buf - len, ")");
    say(env, buf);
}

static void sayText(JNIEnv *env, const char *name, jstring s, const char *more)
{
    char buf[512];
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(buf, sizeof buf, "%s(%s%s)", name, c ? c : "null", more);
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    say(env, buf);
}

static void sayFloats(JNIEnv *env, const char *name, int n, const double *v)
{
    char buf[256];
    int len = snprintf(buf, sizeof buf, "%s(", name);
    for (int i = 0; i < n; i++)
        len += snprintf(buf + len, sizeof buf - len, i ? ", %g" : "%g", v[i]);
    snprintf(buf + len, sizeof buf - len, ")");
    say(env, buf);
}

#define VOID0(name) JNIEXPORT void JNICALL K(name)(JNIEnv *env, jobject self) { say(env, #name "()"); }
#define BOOL0(name) JNIEXPORT jboolean JNICALL K(name)(JNIEnv *env, jobject self) { say(env, #name "()"); return JNI_TRUE; }

VOID0(menuButtonPressed)
VOID0(searchButtonPressed)
VOID0(glInit)
VOID0(glRender)
VOID0(alInit)
VOID0(DrawItEnd)
VOID0(pauseMusic)
VOID0(resumeMusic)
VOID0(rungame)
VOID0(backButtonPressed)
BOOL0(ShaderReload)
BOOL0(isAtEndOfGameScreen)

JNIEXPORT void JNICALL K(TouchEventHandler)(JNIEnv *env, jobject self, jint a, jint p, jint x, jint y)
{ jint v[] = {a, p, x, y}; sayInts(env, "TouchEventHandler", 4, v); }

JNIEXPORT void JNICALL K(glResize)(JNIEnv *env, jobject self, jint x, jint y, jfloat ax, jfloat ay)
{ double v[] = {x, y, ax, ay}; sayFloats(env, "glResize", 4, v); }

JNIEXPORT void JNICALL K(NativeTexFree)(JNIEnv *env, jobject self, jint t)
{ sayInts(env, "NativeTexFree", 1, &t); }

JNIEXPORT void JNICALL K(NativeTexCreate)(JNIEnv *env, jobject self, jint t, jint px, jint py, jint ty, jint mip, jint ptr)
{ jint v[] = {t, px, py, ty, mip, ptr}; sayInts(env, "NativeTexCreate", 6, v); }

JNIEXPORT void JNICALL K(NativeVboCreate)(JNIEnv *env, jobject self, jint gf, jint gfg, jint vi, jint vq)
{ jint v[] = {gf, gfg, vi, vq}; sayInts(env, "NativeVboCreate", 4, v); }

JNIEXPORT void JNICALL K(NativeTexSubImage)(JNIEnv *env, jobject self, jint t, jint x, jint y, jint sx, jint sy, jint mip, jint ptr)
{ jint v[] = {t, x, y, sx, sy, mip, ptr}; sayInts(env, "NativeTexSubImage", 7, v); }

JNIEXPORT void JNICALL K(applyBoughtInStore)(JNIEnv *env, jobject self, jstring sku)
{ sayText(env, "applyBoughtInStore", sku, ""); }

JNIEXPORT void JNICALL K(NativeDialogClickedOption)(JNIEnv *env, jobject self, jint o)
{ sayInts(env, "NativeDialogClickedOption", 1, &o); }

JNIEXPORT jboolean JNICALL K(GyroUpdateHandler)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{ double v[] = {x, y, z}; sayFloats(env, "GyroUpdateHandler", 3, v); return JNI_TRUE; }

JNIEXPORT void JNICALL K(setDownloadProgress)(JNIEnv *env, jobject self, jfloat p)
{ double v[] = {p}; sayFloats(env, "setDownloadProgress", 1, v); }

JNIEXPORT void JNICALL K(VideoAdCompleted)(JNIEnv *env, jobject self, jint s)
{ sayInts(env, "VideoAdCompleted", 1, &s); }

JNIEXPORT jint JNICALL K(inGameCurrencyForProductId)(JNIEnv *env, jobject self, jstring id)
{ sayText(env, "inGameCurrencyForProductId", id, ""); return 0; }

JNIEXPORT jboolean JNICALL K(lorrovanTunnelGrantDigitalProductId)(JNIEnv *env, jobject self, jstring id, jint price)
{
    char more[32];
    snprintf(more, sizeof more, ", %d", price);
    sayText(env, "lorrovanTunnelGrantDigitalProductId", id, more);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL K(lorrovanTunnelCanGrantDigitalProductId)(JNIEnv *env, jobject self, jstring id)
{ sayText(env, "lorrovanTunnelCanGrantDigitalProductId", id, ""); return JNI_TRUE; }

JNIEXPORT void JNICALL K(collectHttpError)(JNIEnv *env, jclass cls, jint e)
{ sayInts(env, "collectHttpError", 1, &e); }
