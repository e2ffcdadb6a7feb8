/*
 * Holds shared string constants for user, device, sync, API message and push values. Most values
 * equal their constant names, while the API message, push test, connector and push counter values
 * are spelled differently.
 */
package com.miritor.cmn;

/**
 * Interface fields are implicitly public static final, so implementing classes can use these names
 * unqualified.
 */
public interface Keys {
	public static final String USERID           = "USERID";
	public static final String USERPASS         = "USERPASS";

    public static final String DEVICE_ID        = "DEVICE_ID";
	public static final String FDRNAME			= "FDRNAME";
	public static final String PHONE_NUMBER		= "PHONE_NUMBER";
	public static final String NATION_CODE		= "NATION_CODE";
	public static final String CONFIRM_STATE_CONTACTS_SYNC   = "CONFIRM_STATE_CONTACTS_SYNC";
	public static final String CALLID			= "CALLID";
	public static final String LASTMID          = "LASTMID";
	public static final String LAST_SYNC_TIME_MILLIS          = "LAST_SYNC_TIME_MILLIS";
	public static final String API_MSG          = "api_msg";
	public static final String API_ERRMSG       = "API_ERRMSG";
	public static final String PUSH_ID          = "PUSH_ID";

	//push test
	public static final String PUSH_TEST        = "PushTest";
	//c2dm
	public static final String C2DM_REGISTRATION_ID   = "C2DM_REGISTRATION_ID";
	public static final String C2DM_UNREGIST_OK       = "C2DM_UNREGIST_OK";
	public static final String C2DM_ERROR_MSG         = "C2DM_ERROR_MSG";
	public static final String CONNECTOR_STATUS = "connector_status";
	public static final String PUSH_BYTES_RECV  = "push_bytes_recv";
	public static final String PUSH_MSG_RECV    = "push_msg_recv";
	public static final String PUSH_MSG_SEND    = "push_msg_send";
	public static final String PUSH_MSG_TYPE_SEND = "push_msg_type_send";

	/**
	 * NULL is the four-letter text "null", not a null reference, so it matches only that exact
	 * string.
	 */
	public static final String NULL             = "null";
}
