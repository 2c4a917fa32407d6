package com.quasavo.starryskywalk.util;

import android.util.Log;

import java.util.Locale;

/**
 * Log output under one tag. Each message starts with the calling class and method, so an empty
 * message still tells where it came from.
 */
public class Logger {

	private static final String TAG = "StarrySkyWalk";

	public static void v(String format, Object... args) {
		Log.v(TAG, message(format, args));
	}

	public static void d(String format, Object... args) {
		Log.d(TAG, message(format, args));
	}

	public static void w(String format, Object... args) {
		Log.w(TAG, message(format, args));
	}

	public static void e(Throwable throwable) {
		Log.e(TAG, message(""), throwable);
	}

	private static String message(String format, Object... args) {
		// [0] is this method, [1] v/d/w/e and [2] their caller.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		String className = caller.getClassName();
		return className.substring(className.lastIndexOf('.') + 1) + "#" + caller.getMethodName()
				+ ": " + String.format(Locale.US, format, args);
	}
}
