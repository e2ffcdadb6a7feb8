/*
 * Holds constants shared across the app: the main tab ids, the message vibration pattern and the
 * recorder model list.
 */
package com.miritor.cmn;

/**
 * Tab ids are numeric strings, because FdrMainActivity.addTab parses the tag as an int.
 */
public interface FdrConst {

	String MAIN_TAB_ID_RECENT = "0";
	String MAIN_TAB_ID_FRIENDS = "1";
	String MAIN_TAB_ID_KEYPAD = "2";
	String MAIN_TAB_ID_MESSAGE = "3";
	String MAIN_TAB_ID_CONFIG = "4";

	/** off/on times in ms for message notifications */
	long[] VIBRATE_PATTERN = { 0, 300, 200, 300 };

	/** Build.MODEL names that record with the default encoder instead of AAC */
	String[] NO_RECORDER_MODELS = {};
}
