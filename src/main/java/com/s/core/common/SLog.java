/*
 * Writes debug and error messages to the Android log under one fixed tag.
 */
package com.s.core.common;

import android.util.Log;

/**
 * SDK 日志
 */
public class SLog {
	private static final String TAG = "SLog";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
