/*
 * Logs one line under ShineDebug per call: the given sequence number, the caller's runtime class
 * name and the calling method, e.g. "3 TheActivity.onResume".
 */
package com.alrilin.sdk;

import android.util.Log;

/**
 * Traces calls in order: each line holds a sequence number with the calling class and method.
 */
public final class Debug {
	private static String TAG = "ShineDebug";

	public static void logMethod(Object caller, int sequence) {
		// Frame 0 is this method, frame 1 its caller.
		final StackTraceElement frame = new Throwable().getStackTrace()[1];

		Log.d(TAG, sequence + " " + caller.getClass().getSimpleName() + "." + frame.getMethodName());
	}
}
