package com.miritor.friends.etc;

/**
 * Interface fields are implicitly public static final, so these constants are inlined into callers
 * at compile time.
 */
public interface FriendsConst {

	/** Timeout for registering friends, in milliseconds. */
	static int FRIENDS_REGISTER_TIMEOUT_MSEC = 30000;

	/**
	 * The Wi-Fi task size is ten times the 3G size.
	 */
	int SERVER_TASK_SIZE_IN_WIFI = 100;

	int SERVER_TASK_SIZE_IN_3G = 10;

	/** local data와 server data가 일치하는 상태 */
	public static final int CONFIRM_STATE_CONTACTS_SYNC_YES = 1;

	/** local data와 server data가 불일치하는 상태 */
	public static final int CONFIRM_STATE_CONTACTS_SYNC_NO = 2;

	/** 체크를 하지 않은 상태 */
	public static final int CONFIRM_STATE_CONTACTS_SYNC_NONE = 0;
	
	/**
	 * The "extras" key for the array of title Strings in the cursor extras
	 * bundle.
	 */
	public static final String EXTRA_DATA_INDEX_TITLES = "friends_index_titles";

	/**
	 * The "extras" key for the array of counts in the cursor extras bundle.
	 */
	public static final String EXTRA_DATA_INDEX_COUNTS = "friends_index_counts";

}
