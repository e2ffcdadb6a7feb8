package com.normetix.utils;

import android.os.Build;

/**
 * Stands in for the SIP library's API-level helper. The stand-in keeps no SIP settings of its own,
 * so version changes and the first run have nothing to write.
 */
public class Compatibility {

	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static void updateVersion(PreferencesWrapper prefs, int lastSeenVersion, int runningVersion) {
	}

	public static void updateApiVersion(PreferencesWrapper prefs, int lastSeenVersion, int runningVersion) {
	}

	public static void setFirstRunParameters(PreferencesWrapper prefs) {
	}
}
