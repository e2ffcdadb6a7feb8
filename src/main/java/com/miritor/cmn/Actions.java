/*
 * Intent action strings, each built from the same package-style prefix plus a suffix, so senders
 * and receivers must use these constants to match.
 */
package com.miritor.cmn;

public class Actions {
    private static final String PACKAGE_ACTION_DOT = "com.miritor.action.";

    public static final String ENSURE_FDR_SERVICE = PACKAGE_ACTION_DOT + "ENSURE_FDR_SERVICE";
    public static final String START_FDR_ACTIVITY = PACKAGE_ACTION_DOT + "START_FDR_ACTIVITY";
    public static final String STOP_FDR_SERVICE = PACKAGE_ACTION_DOT + "STOP_FDR_SERVICE";

    public static final String C2DM_MSG = PACKAGE_ACTION_DOT + "C2DM_MSG";
    public static final String C2DM_CALL = PACKAGE_ACTION_DOT + "C2DM_CALL";
}
