/*
 * Thin static wrapper that forwards each level to android.util.Log with the caller's tag. The
 * one-argument d uses the app's fixed tag instead.
 */
package com.norvavel.ebook.uxbook.utility;

/**
 * The app's log, handed on to android.util.Log.
 */
public class Log {
	private static final String TAG = "uxbook";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches
		// android.util.Log.
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}
}
