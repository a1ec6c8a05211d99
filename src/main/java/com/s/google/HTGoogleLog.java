/*
 * Writes the method name and the message as one debug log line under a fixed tag.
 */
package com.s.google;

import android.content.Context;
import android.util.Log;

/**
 * Google 插件日志
 */
public class HTGoogleLog {
	private static final String TAG = "HTGoogle";

	public static void send(Context context, String method, String msg) {
		Log.d(TAG, method + ": " + msg);
	}
}
