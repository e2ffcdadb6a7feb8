/*
 * Sets up process-wide state when the app process starts. It keeps the application context and
 * creates the single database helper, which the static getters then hand out to every screen. The
 * public static fields are shared, mutable flags and values that other classes read and write
 * directly, with no locking except on the atomic activity counter.
 */
package com.miritor;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miritor.cmn.FdrDbHelper;
import com.miritor.cmn.FdrEvent;
import com.miritor.cmn.FdrUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application: holds the app context, the one database helper and the app-wide state.
 */
public class FdrApplication extends Application {

	public static Context appContext;
	private static FdrDbHelper dbHelper;

	/** number of started app activities; 0 means the app is in the background */
	public static AtomicInteger activityCount = new AtomicInteger(0);
	public static boolean finishFlag = false;
	public static boolean msgPopupFlag = false;
	/** true at a cold start, so the passcode is asked on the first screen */
	public static boolean locked = true;
	public static boolean passwordLock = false;
	/** true at start, so the Recent tab loads the first time it is shown */
	public static boolean recentCallUpdated = true;
	public static boolean existUnreadRecommandFriends = false;
	/** -1 follows the system auto-rotate setting */
	public static int screenOrientation = -1;
	/** epoch seconds */
	public static long lastNoticeTime = 0;
	/** -1 until the server tells the balance */
	public static int points = -1;
	public static FdrEvent invitationEvent = null;
	public static int mainTabIndex;
	public static int subTabIndex;

	public String tmpMyPhoneNumber;
	public String tmpMyCountryCode;
	public String tmpPhoneNumber;
	public String tmpNationCode;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		// The helper is created once per process, and both static database getters use it, so they
		// work only after this onCreate has run.
		dbHelper = FdrDbHelper.create(appContext);

		// Index 0 is kept as the device's own number and index 1 as its country code;
		// tmpPhoneNumber and tmpNationCode are not set here.
		String[] phoneInfo = FdrUtil.getMyPhoneInfo(appContext);
		tmpMyPhoneNumber = phoneInfo[0];
		tmpMyCountryCode = phoneInfo[1];
	}

	/**
	 * The same writable handle as getWritableDatabase; some callers write through it.
	 */
	public static SQLiteDatabase getReadableDatabase() {
		return dbHelper.getReadableDatabase();
	}

	public static SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}
}
