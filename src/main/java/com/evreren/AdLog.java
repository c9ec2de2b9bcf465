/*
 * Logs each message at info level under one fixed tag.
 */
package com.evreren;

import android.util.Log;

/**
 * 日志
 */
public final class AdLog {

	private final static String TAG = "EVREREN";

	public static void log(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}
