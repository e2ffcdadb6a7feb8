/*
 * Holds account credentials plus the id and numeric IP parsed from a SIP remote contact.
 */
package com.miritor.cmn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class is equivalent to a SIP account.
 */
public class FdrAccount {
	public String id = null;
	public String password = null;
	public String name = "";

	public String callId = null;
	public String callIp = null;

	public FdrAccount(String id) {
		this.id = id;
	}

	public FdrAccount(String id, String pw) {
		this.id = id;
		this.password = pw;
	}

	/**
	 * find searches anywhere in the string for a contact of the form sip:user@host in angle
	 * brackets, where the host has only digits and dots. A host name does not match, and null is
	 * returned. The result carries the current user's id and password from FdrManager.vars, not
	 * the remote party's.
	 */
	public static FdrAccount parseRemoteContact(String str) {
		FdrAccount fdrAccount = null;

		Pattern p = Pattern.compile("<sip:([^@]+)@([0-9\\.]+)>");
		Matcher m = p.matcher(str);

		if (m.find() == true) {
			fdrAccount = new FdrAccount(FdrManager.vars.userId, FdrManager.vars.userPass);

			fdrAccount.callId = m.group(1);
			fdrAccount.callIp = m.group(2);

			FdrUtil.log(".parseRemoteContact : " + fdrAccount.toString());
		}

		return fdrAccount;
	}

	public String toString() {
		String str = "id=" + id + ", name=" + name
				+ ",callId=" + callId + ",callIp=" + callIp;
		return str;
	}
}
