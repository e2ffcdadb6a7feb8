package com.normetix.models;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.normetix.api.SipUri;

/**
 * Stands in for the SIP library's caller lookup: the phone contact whose number is the user part
 * of a SIP URI.
 */
public class CallerInfo {
	public String name;
	public String numberLabel;
	public int numberType;

	/** null when no phone contact has that number. */
	public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
		CallerInfo info = null;
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID, Phone.TYPE, Phone.LABEL },
				Phone.NUMBER + " = ?", new String[] { SipUri.getDisplayedSimpleContact(sipUri) }, null);
		if (c != null && c.moveToFirst()) {
			info = new CallerInfo();
			info.numberType = c.getInt(1);
			info.numberLabel = c.getString(2);
			Cursor n = cr.query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME }, Contacts._ID + " = ?",
					new String[] { c.getString(0) }, null);
			if (n.moveToFirst()) {
				info.name = n.getString(0);
			}
			n.close();
		}
		if (c != null) {
			c.close();
		}
		return info;
	}
}
