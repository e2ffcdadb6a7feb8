/*
 * Gives typed access to app settings by enum key. Each setting is stored as a string through a
 * shared FdrEvent named config, and a few are cached in static fields. The enum constant names are
 * the stored keys, so renaming a constant leaves its saved value under the old name.
 */
package com.miritor.cmn;

import android.database.sqlite.SQLiteDatabase;

import com.miritor.R;

/**
 * Settings kept in fdr_config. They are read and written as FdrEvent does it, as the settings of
 * an event named "config": the key "config_PasswordLock", for example, holds PasswordLock.
 */
public class FdrConfig {

	public enum ConfigKey {
		PasswordLock, Password, Orientation, LastNoticeTime, ChatroomBackground, ChatroomFontSize,
		Ringtone, MsgRingtone, Preview, MsgPopup, MsgIdlePopup, MsgRingMode, MsgVibrateMode,
		Photo, PhotoThumb, FdrIdSearch, Nickname, Condition, FdrId, LastSyncTime,
		FriendSuggestion, RecentEmoticons
	}

	/** In the row order of R.array.orientations. */
	public enum Orientation {
		Auto, PortraitFixed, LandscapeFixed;

		/**
		 * Throws ArrayIndexOutOfBoundsException for any value outside 0 to 2.
		 */
		public static Orientation valueOf(int value) {
			return values()[value];
		}

		/**
		 * The stored value is the ordinal, so reordering the constants changes what saved settings
		 * mean.
		 */
		public int value() {
			return ordinal();
		}
	}

	/** 0 to 3: picks chat_t_bg_N and the other chatroom resources by name. */
	public static int chatroomBackground = 0;

	/**
	 * Read when the class loads, through FdrManager's app context, so FdrConfig must not be
	 * touched before that context exists.
	 */
	private static final String[] FONT_SIZES = FdrManager.getAppContext().getResources().getStringArray(R.array.chatroom_font_sizes);
	/** Chat text size in dip; the middle entry of R.array.chatroom_font_sizes by default. */
	public static double chatroomFontSize = Double.parseDouble(FONT_SIZES[FONT_SIZES.length / 2]);

	/**
	 * Never saved as an event itself; it only supplies the name that scopes every config key.
	 */
	private static final FdrEvent config = new FdrEvent();
	static {
		config.name = "config";
	}

	/** Never null: a missing row gives "". */
	public static String getValue(SQLiteDatabase db, ConfigKey key) {
		return config.getValue(db, key.name());
	}

	/** Updates the row, or inserts it when there is none. */
	public static boolean setValue(SQLiteDatabase db, ConfigKey key, String value) {
		return config.setValue(db, key.name(), value);
	}
}
