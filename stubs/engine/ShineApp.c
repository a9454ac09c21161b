/*
 * Stand-in for the native engine libShineApp, which is not part of this project. It exports the
 * JNI functions that com.alrilin.sdk.TheActivity calls, reports each call with its arguments
 * through android.util.Log under the tag "ShineEngine", and returns a plain value. No game logic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define TAG "ShineEngine"

static void report(JNIEnv *env, const char *format, ...)
{
	char line[512];
	va_list args;

	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_surfaceCreated(JNIEnv *env, jobject self, jobject holder)
{
	report(env, "surfaceCreated()");
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_surfaceChanged(JNIEnv *env, jobject self, jobject holder,
		jint format, jint width, jint height)
{
	report(env, "surfaceChanged(%d, %d, %d)", format, width, height);
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_surfaceDestroyed(JNIEnv *env, jobject self, jobject holder)
{
	report(env, "surfaceDestroyed()");
}

JNIEXPORT jboolean JNICALL Java_com_alrilin_sdk_TheActivity_nativeOnCreate(JNIEnv *env, jclass cls)
{
	report(env, "nativeOnCreate()");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_nativeOnResume(JNIEnv *env, jclass cls)
{
	report(env, "nativeOnResume()");
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_nativeOnPause(JNIEnv *env, jclass cls)
{
	report(env, "nativeOnPause()");
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_nativeOnStop(JNIEnv *env, jclass cls)
{
	report(env, "nativeOnStop()");
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_nativeOnKey(JNIEnv *env, jclass cls, jint source,
		jint action, jint keyCode)
{
	report(env, "nativeOnKey(%d, %d, %d)", source, action, keyCode);
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_nativeOnTouch(JNIEnv *env, jclass cls, jint touchPointId,
		jint action, jfloat pixelX, jfloat pixelY)
{
	report(env, "nativeOnTouch(%d, %d, %g, %g)", touchPointId, action, pixelX, pixelY);
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_nativeOnJoystickMove(JNIEnv *env, jclass cls,
		jint joystickNum, jfloat xAxis, jfloat yAxis)
{
	report(env, "nativeOnJoystickMove(%d, %g, %g)", joystickNum, xAxis, yAxis);
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_nativeAssertResult(JNIEnv *env, jclass cls, jint key)
{
	report(env, "nativeAssertResult(%d)", key);
}

JNIEXPORT void JNICALL Java_com_alrilin_sdk_TheActivity_nativeDownloadResult(JNIEnv *env, jclass cls,
		jboolean inSucceeded, jstring inDownload)
{
	const char *chars = (*env)->GetStringUTFChars(env, inDownload, NULL);

	report(env, "nativeDownloadResult(%s, %s)", inSucceeded ? "true" : "false", chars);
	(*env)->ReleaseStringUTFChars(env, inDownload, chars);
}

JNIEXPORT jint JNICALL Java_com_alrilin_sdk_TheActivity_purchaseResult(JNIEnv *env, jobject self, jint result,
		jstring itemId)
{
	const char *chars = (*env)->GetStringUTFChars(env, itemId, NULL);

	report(env, "purchaseResult(%d, %s)", result, chars);
	(*env)->ReleaseStringUTFChars(env, itemId, chars);
	return 0;
}
