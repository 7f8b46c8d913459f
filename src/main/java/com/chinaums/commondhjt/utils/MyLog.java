/*
 * Thin wrappers over android.util.Log; String.valueOf logs a null message as "null", and log
 * writes a throwable with its stack trace.
 */
package com.chinaums.commondhjt.utils;

import android.util.Log;

/**
 * 日志工具，msg 为 null 时不会抛异常
 */
public class MyLog {
	private static final String TAG = "DHJT";

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void log(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
