package com.normetix.pjsip;

import android.content.Context;

/**
 * Stands in for the SIP library's native stack loader. The stack here is this Java stand-in,
 * bundled with the app: there is no library file to find or to clean.
 */
public class NativeLibManager {
	public static final boolean USE_BUNDLE = true;

	public static boolean hasStackLibFile(Context context) {
		return true;
	}

	public static boolean hasBundleStack(Context context) {
		return true;
	}

	public static void cleanStack(Context context) {
	}
}
