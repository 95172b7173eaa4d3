package com.quanetix.android.utility;

import android.util.Log;

/**
 * The app's logging: a thin front to android.util.Log so that every class logs the same way.
 */
public class Logr {

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
