/*
 * Shared constants for the call package: a delay in milliseconds and string keys, two of them
 * named as preference keys.
 */
package com.miritor.call;

public interface CallConst {

     /**
     * アンリガイストレーション失敗対応
     */
    static final int    DELAY_FOR_UNREGI_PROBLEM_MSEC = 500;

    /**
     * 
     * sipservice対応
     */
    static final String HAS_ALREADY_SETUP = "has_already_setup";

    static final String LAST_KNOWN_VERSION_PREF        = "last_known_version";
    static final String LAST_KNOWN_ANDROID_VERSION_PREF    = "last_known_aos_version";
}
