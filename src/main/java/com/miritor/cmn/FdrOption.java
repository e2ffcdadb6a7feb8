/*
 * Fixed feature switches for other code to read; each method returns a constant, so a behaviour
 * changes only by editing its return value here.
 */
package com.miritor.cmn;

public class FdrOption {
	public static boolean isUseMemCache() {
		return true;
	}

	public static boolean isExceptMe() {
		return true;
	}

	public static boolean isDebugContactsDetail() {
		return false;
	}

	public static boolean isRegisterFaster() {
		return true;
	}

	public static boolean isRestartSipWhenRegisterFail() {
		return false;
	}

	public static boolean isFixScrollIndex() {
		return false;
	}
	
	public static boolean isDevTest() {
		return false;
	}
	
	public static boolean isShowRegistered() {
		return false;
	}
}
