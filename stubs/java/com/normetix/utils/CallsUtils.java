package com.normetix.utils;

/**
 * Stands in for the SIP library's call helper: names of the pjsip invite states.
 */
public class CallsUtils {
	private static final String[] STATES = { "NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED",
			"DISCONNECTED" };

	public static String getStringCallState(int state) {
		return STATES[state];
	}
}
