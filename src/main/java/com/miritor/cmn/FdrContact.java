/*
 * Models one person in the contact list, combining a device contact with any app accounts linked
 * to that person's numbers. Objects come from a cursor row or an fdr_id lookup, and are then
 * filled further by load (name fields and phone numbers) and getFdrFriends (linked accounts). load
 * appends to phones, so each object should be loaded once. getInvitableNumbers works in SQL
 * against the invite history, and getPhotoPath gives a local file, copying a device photo into the
 * cache when needed.
 */
package com.miritor.cmn;

import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.miritor.FdrApplication;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.friends.etc.FdrContactFriend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * One contact or friend, over fdr_contacts, fdr_contacts_phone, fdr_friends and their views.
 * contactId 0 is a friend without a device contact.
 */
public class FdrContact {
	public long contactId;
	/**
	 * True when the contact has at least one app account.
	 */
	public boolean fdr = false;
	public String displayName;
	public String fdrId;
	public String today;
	public String photoPath;
	public String thumbPath;
	public boolean favorite = false;
	public boolean blocked = false;
	public ArrayList<FdrContactPhone> phones = new ArrayList<FdrContactPhone>();
	public ArrayList<FdrFriend> fdrAccounts = new ArrayList<FdrFriend>();
	public int invitableNumberCount = 0;

	public static class FdrContactPhone {
		/** negative for the "send message" rows FriendInfo adds */
		public long contactId;
		/** a Phone.TYPE_* value */
		public int type;
		public String number;
		public String label;

		public FdrContactPhone(long contactId, int type, String number) {
			this.contactId = contactId;
			this.type = type;
			this.number = number;
		}
	}

	public FdrContact(long contactId) {
		this.contactId = contactId;
	}

	/** Takes the columns FdrContactFriend.initByCursor read. */
	private FdrContact set(FdrContactFriend cf) {
		// Copies every field except contactId, which the constructor sets.
		fdr = cf.isFdr();
		fdrId = cf.fdrId;
		displayName = cf.displayName;
		today = cf.today;
		photoPath = cf.photoPath;
		thumbPath = cf.thumbPath;
		favorite = cf.favorite;
		blocked = cf.blocked;
		return this;
	}

	/**
	 * Maps a row of vw_fdr_contacts or vw_fdr_contacts_list. A row with an fdr_id also gives its
	 * friend as the first entry of fdrAccounts.
	 */
	public static FdrContact fromCursor(Cursor c) {
		FdrContactFriend cf = new FdrContactFriend().initByCursor(c);
		FdrContact contact = new FdrContact(cf.contactId).set(cf);
		if (contact.fdr) {
			// FdrFriend reads its fields from the same cursor row.
			contact.fdrAccounts.add(FdrFriend.fromCursor(c));
		}
		return contact;
	}

	/** null when no row of vw_fdr_contacts_list has this fdr_id. */
	public static FdrContact getOneByFdrId(String fdrId, SQLiteDatabase rDb) {
		FdrContactFriend cf = ContactsManager.getOneContactFromDbByFdrId(fdrId, rDb);
		if (cf == null) {
			return null;
		}
		FdrContact contact = new FdrContact(cf.contactId).set(cf);
		// The friend is added only when its row loads, so fdrAccounts can stay empty even though
		// the contact was found.
		FdrFriend friend = new FdrFriend(fdrId);
		if (friend.load(rDb)) {
			contact.fdrAccounts.add(friend);
		}
		return contact;
	}

	/**
	 * Reads the contact's row of vw_fdr_contacts and adds its numbers to phones. Returns false when
	 * there is no such contact.
	 */
	public boolean load(SQLiteDatabase rDb) {
		boolean ret = false;
		String[] args = new String[] { String.valueOf(contactId) };
		Cursor c = null;
		try {
			c = rDb.rawQuery("select * from vw_fdr_contacts where contact_id = ?", args);
			if (c.moveToNext()) {
				set(new FdrContactFriend().initByCursor(c));
				ret = true;
			}
			// Closed before the variable is reused, because the finally block closes only the last
			// cursor.
			c.close();

			c = rDb.rawQuery("select number, type, label from fdr_contacts_phone where contact_id = ?", args);
			while (c.moveToNext()) {
				FdrContactPhone phone = new FdrContactPhone(contactId, c.getInt(1), c.getString(0));
				// Turns the stored type and custom label into display text, the custom label being
				// used for custom types.
				phone.label = Phone.getTypeLabel(FdrManager.getAppContext().getResources(), phone.type, c.getString(2)).toString();
				phones.add(phone);
			}
		} finally {
			FdrUtil.closeDb(c);
		}
		return ret;
	}

	/**
	 * Puts the friends linked to the contact's numbers into fdrAccounts. A contact with none of
	 * them (such as contactId 0) keeps what it has.
	 */
	public void getFdrFriends(SQLiteDatabase db) {
		ArrayList<FdrFriend> friends = new ArrayList<FdrFriend>();
		Cursor c = null;
		try {
			// distinct keeps a friend linked to several of the contact's numbers from being loaded
			// twice.
			c = db.rawQuery("select distinct fdr_id from fdr_contacts_phone where contact_id = ? and fdr_id is not null", new String[] { String.valueOf(contactId) });
			while (c.moveToNext()) {
				FdrFriend friend = new FdrFriend(c.getString(0));
				if (friend.load(db)) {
					friends.add(friend);
				}
			}
		} finally {
			FdrUtil.closeDb(c);
		}
		if (friends.size() > 0) {
			// Replaces the list rather than appending, so an account added earlier by fromCursor
			// is not duplicated.
			fdrAccounts = friends;
			fdr = true;
		}
	}

	/**
	 * The numbers that may be invited now, by the rule of Friends1Activity's i_cnt: the contact's
	 * numbers without an fdr_id that start with 01 or 821, and none at all when any number of the
	 * contact was invited within the invitation event's expiration.
	 */
	public ArrayList<String> getInvitableNumbers(SQLiteDatabase db) {
		ArrayList<String> numbers = new ArrayList<String>();
		// invitationEvent must be non-null. Example: an expiration of 86400000 ms makes any invite
		// in the last day block all of the contact's numbers.
		long minTimeStamp = System.currentTimeMillis() - FdrApplication.invitationEvent.getExpirationMillis();
		Cursor c = null;
		try {
			// The not-exists subquery checks every number of the same contact, not just the
			// candidate, against fdr_invite.
			c = db.rawQuery("select number from fdr_contacts_phone p where fdr_id is null and contact_id = ? and (number like '01%' or number like '821%')"
					+ " and not exists (select * from fdr_contacts_phone a join fdr_invite b on a.number = b.number where a.contact_id = p.contact_id and b.invite_date > ?)",
					new String[] { String.valueOf(contactId), String.valueOf(minTimeStamp) });
			while (c.moveToNext()) {
				numbers.add(c.getString(0));
			}
		} finally {
			FdrUtil.closeDb(c);
		}
		return numbers;
	}

	/**
	 * A local file of the photo, or "": the friend's photo for an app user (as FdrFriend fetches
	 * it), else the device contact's photo saved as cacheRootDir/contact/<contactId>_.png.
	 */
	public String getPhotoPath() {
		// A non-empty photoPath means an app user's photo, which FdrFriend resolves using fdrId.
		if (!FdrUtil.isNullOrEmpty(photoPath)) {
			FdrFriend friend = new FdrFriend(fdrId);
			friend.photoPath = photoPath;
			return friend.getPhotoPath();
		}
		try {
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(FdrManager.getAppContext().getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
			if (in != null) {
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				// Written again on every call, so the cached file follows the device photo's
				// latest state.
				File f = new File(FdrManager.cacheRootDir + "/contact/" + contactId + "_.png");
				f.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(f);
				// PNG is lossless, so the quality argument of 100 has no effect. A failed decode
				// leaves bmp null, and the exception is logged before "" is returned.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				return f.getAbsolutePath();
			}
		} catch (Exception e) {
			FdrUtil.log(e);
		}
		return "";
	}

	@Override
	public String toString() {
		return "contactId=" + contactId + ", fdr=" + fdr + ", fdrId=" + fdrId + ", displayName=" + displayName
				+ ", phones=" + phones.size() + ", fdrAccounts=" + fdrAccounts.size();
	}
}
