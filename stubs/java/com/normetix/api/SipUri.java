package com.normetix.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the SIP library's URI helper.
 */
public class SipUri {
	private static final Pattern SIP_USER = Pattern.compile("sip:([^@>]+)");

	/** The user part of ["Name" ]<sip:user@host>, or the text itself when it holds no sip URI. */
	public static String getDisplayedSimpleContact(String uri) {
		Matcher m = SIP_USER.matcher(uri);
		return m.find() ? m.group(1) : uri;
	}
}
