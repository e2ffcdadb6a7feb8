/*
 * Hands each message unchanged to the matching android.util.Log level.
 */
package com.normetix.utils;

/**
 * Stands in for the SIP library's logger: android.util.Log.
 */
public class Log {

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
