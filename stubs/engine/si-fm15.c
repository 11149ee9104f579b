/*
 * Stand-in for the native game engine libsi-fm15, which is not part of this project.
 * It implements each native method that the Java shell calls, and each one only logs its name
 * and arguments through android.util.Log.i under the tag "si-fm15", so that runs and tests can
 * see what reached the engine. GetTemporartFolderNative answers the activity's cache folder, and
 * isAmazonDevice answers false. No game runs here.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void engine_log(JNIEnv *env, const char *format, ...)
{
    char message[1024];
    va_list arguments;
    va_start(arguments, format);
    vsnprintf(message, sizeof message, format, arguments);
    va_end(arguments);

    jclass log_class = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log_class, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "si-fm15");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log_class, info, tag, text);
}

/* Writes obj.toString(), or "null", into buffer. */
static const char *describe(JNIEnv *env, jobject obj, char *buffer, size_t size)
{
    snprintf(buffer, size, "null");
    if (obj != NULL)
    {
        jclass object_class = (*env)->FindClass(env, "java/lang/Object");
        jmethodID to_string = (*env)->GetMethodID(env, object_class, "toString", "()Ljava/lang/String;");
        jstring text = (jstring) (*env)->CallObjectMethod(env, obj, to_string);
        if (text != NULL)
        {
            const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
            snprintf(buffer, size, "%s", chars);
            (*env)->ReleaseStringUTFChars(env, text, chars);
        }
    }
    return buffer;
}

#define NO_ARGUMENTS(CLASS, NAME) \
    JNIEXPORT void JNICALL Java_si_rensabex_##CLASS##_##NAME(JNIEnv *env, jobject thiz) \
    { engine_log(env, #NAME "()"); }

#define TWO_FLOATS(NAME) \
    JNIEXPORT void JNICALL Java_si_rensabex_FMGestureListener_##NAME(JNIEnv *env, jobject thiz, jfloat x, jfloat y) \
    { engine_log(env, #NAME "(%.1f, %.1f)", x, y); }

/* FMActivity */
JNIEXPORT jboolean JNICALL Java_si_rensabex_FMActivity_isAmazonDevice(JNIEnv *env, jobject thiz)
{
    engine_log(env, "isAmazonDevice() = false");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_si_rensabex_FMActivity_nativeOnActivityCreated(JNIEnv *env, jobject thiz, jobject activity, jobject saved_state)
{
    char activity_text[256], state_text[256];
    engine_log(env, "nativeOnActivityCreated(%s, %s)", describe(env, activity, activity_text, sizeof activity_text),
               describe(env, saved_state, state_text, sizeof state_text));
}

JNIEXPORT void JNICALL Java_si_rensabex_FMActivity_nativeOnActivityResult(JNIEnv *env, jclass cls, jobject activity, jint request_code, jint result_code, jobject data)
{
    char data_text[512];
    engine_log(env, "nativeOnActivityResult(%d, %d, %s)", request_code, result_code, describe(env, data, data_text, sizeof data_text));
}

JNIEXPORT jstring JNICALL Java_si_rensabex_FMActivity_GetTemporartFolderNative(JNIEnv *env, jobject thiz)
{
    jclass activity_class = (*env)->GetObjectClass(env, thiz);
    jmethodID get_cache_dir = (*env)->GetMethodID(env, activity_class, "getCacheDir", "()Ljava/io/File;");
    jobject folder = (*env)->CallObjectMethod(env, thiz, get_cache_dir);
    jclass file_class = (*env)->FindClass(env, "java/io/File");
    jmethodID get_path = (*env)->GetMethodID(env, file_class, "getAbsolutePath", "()Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallObjectMethod(env, folder, get_path);

    char path_text[512];
    engine_log(env, "GetTemporartFolderNative() = %s", describe(env, path, path_text, sizeof path_text));
    return path;
}

NO_ARGUMENTS(FMActivity, onCreateNative)
NO_ARGUMENTS(FMActivity, onDestroyNative)
NO_ARGUMENTS(FMActivity, onPauseNative)
NO_ARGUMENTS(FMActivity, onResumeNative)
NO_ARGUMENTS(FMActivity, onStartNative)
NO_ARGUMENTS(FMActivity, onStopNative)
NO_ARGUMENTS(FMActivity, onRestartNative)
NO_ARGUMENTS(FMActivity, onVolumeUpNative)
NO_ARGUMENTS(FMActivity, onVolumeDownNative)
NO_ARGUMENTS(FMActivity, onPictureChoosenFromGalleryNative)
NO_ARGUMENTS(FMActivity, surfaceDestroyedNative)
NO_ARGUMENTS(FMActivity, saveApplicationStateNative)

JNIEXPORT void JNICALL Java_si_rensabex_FMActivity_surfaceCreatedNative(JNIEnv *env, jobject thiz, jobject surface)
{
    char surface_text[256];
    engine_log(env, "surfaceCreatedNative(%s)", describe(env, surface, surface_text, sizeof surface_text));
}

/* FMView */
JNIEXPORT void JNICALL Java_si_rensabex_FMView_onKeyEventUnicodeCharNative(JNIEnv *env, jobject thiz, jint unicode_char)
{
    engine_log(env, "onKeyEventUnicodeCharNative(%d)", unicode_char);
}

JNIEXPORT void JNICALL Java_si_rensabex_FMView_onKeyEventKeyCodeNative(JNIEnv *env, jobject thiz, jint key_code)
{
    engine_log(env, "onKeyEventKeyCodeNative(%d)", key_code);
}

/* FMGestureListener */
TWO_FLOATS(OnDragBegin)
TWO_FLOATS(OnDrag)
TWO_FLOATS(OnDragEnd)
TWO_FLOATS(OnTapBegin)
TWO_FLOATS(OnTap)
TWO_FLOATS(OnDoubleTap)
TWO_FLOATS(OnLongPress)

JNIEXPORT void JNICALL Java_si_rensabex_FMGestureListener_OnScroll(JNIEnv *env, jobject thiz, jfloat cur_x, jfloat cur_y, jfloat start_x, jfloat start_y)
{
    engine_log(env, "OnScroll(%.1f, %.1f, %.1f, %.1f)", cur_x, cur_y, start_x, start_y);
}

/* FMSdks */
NO_ARGUMENTS(FMSdks, notifyLoginNative)
