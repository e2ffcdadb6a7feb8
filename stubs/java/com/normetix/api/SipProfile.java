package com.normetix.api;

/**
 * Stands in for the SIP library's account. The service keeps one, built from the app's account;
 * being the stack's only account, its id is 0.
 */
public class SipProfile {
	public static final int INVALID_ID = -1;

	public long id;
	/** <sip:user@server> */
	public String acc_id;
	/** sip:server, the registrar */
	public String reg_uri;
}
