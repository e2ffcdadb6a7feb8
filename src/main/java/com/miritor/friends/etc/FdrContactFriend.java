/*
 * Holds one contact or friend row read from a database cursor: initByCursor copies each column the
 * cursor has into the matching public field and returns this, isFdr tells whether the row carries
 * an fdr_id, and toString lists every field for logging.
 */
package com.miritor.friends.etc;

import android.database.Cursor;

import com.miritor.cmn.FdrUtil;

public class FdrContactFriend {

	public long contactId;
	/**
	 * Filled from the number column; favorite, blocked and neo below come from is_favor, is_block
	 * and is_new.
	 */
	public String keyNumber;
	public String fdrId;
	public String callId;
	public String displayName;
	public String today;
	public String photoPath;
	public String thumbPath;
	/**
	 * These defaults are kept when the cursor lacks the column.
	 */
	public boolean favorite = false;
	public boolean blocked = false;
	public boolean neo = false;
	public int version;
	public String status;
	public int flag = 0;
	
	/**
	 * Reads the current row only, so the caller must position the cursor first. A column missing
	 * from the query gives index -1 and leaves its field as it was, so a projection of only
	 * contact_id and number sets just those two. version is not read here. Returns this for
	 * chaining, as in new FdrContactFriend().initByCursor(cursor).
	 */
	public FdrContactFriend initByCursor(Cursor cursor) {
		int columnContactId = cursor.getColumnIndex("contact_id");
		int columnKeyNumber = cursor.getColumnIndex("number");
		int columnFdrId = cursor.getColumnIndex("fdr_id");
		int columnCallId = cursor.getColumnIndex("call_id");
		int columnDisplayName = cursor.getColumnIndex("display_name");
		int columnToday = cursor.getColumnIndex("today");
		int columnPhotoPath = cursor.getColumnIndex("photo_path");
		int columnThumbPath = cursor.getColumnIndex("thumb_path");
		int columnFavorite = cursor.getColumnIndex("is_favor");
		int columnBlocked = cursor.getColumnIndex("is_block");
		int columnNeo = cursor.getColumnIndex("is_new");
		int columnStatus = cursor.getColumnIndex("status");
		int columnFlag = cursor.getColumnIndex("flag");
		
		if (columnContactId > -1) {
			contactId = cursor.getLong(columnContactId);
		}
		if (columnKeyNumber > -1) {
			keyNumber = cursor.getString(columnKeyNumber);
		}
		if (columnFdrId > -1) {
			fdrId = cursor.getString(columnFdrId);
		}
		if (columnCallId > -1) {
			callId = cursor.getString(columnCallId);
		}
		if (columnDisplayName > -1) {
			displayName = cursor.getString(columnDisplayName);
		}
		if (columnToday > -1) {
			today = cursor.getString(columnToday);
		}
		if (columnPhotoPath > -1) {
			photoPath = cursor.getString(columnPhotoPath);
		}
		if (columnThumbPath > -1) {
			thumbPath = cursor.getString(columnThumbPath);
		}
		if (columnFavorite > -1) {
			favorite = FdrUtil.isIntToTf(cursor.getInt(columnFavorite));
		}
		if (columnBlocked > -1) {
			blocked = FdrUtil.isIntToTf(cursor.getInt(columnBlocked));
		}
		if (columnNeo > -1) {
			neo = FdrUtil.isIntToTf(cursor.getInt(columnNeo));
		}
		if (columnStatus > -1) {
			status = cursor.getString(columnStatus);
		}
		if (columnFlag > -1) {
			flag = cursor.getInt(columnFlag);
		}
		
		return this;
	}
	
	/**
	 * True once initByCursor has read a non-null fdr_id; a NULL value or a missing column leaves
	 * fdrId null, giving false.
	 */
	public boolean isFdr() {
		return fdrId != null;
	}
	
	/**
	 * Prints the fields in declaration order, including version, with unset strings shown as null.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("contactId=");
		sb.append(contactId);
		sb.append(", keyNumber=");
		sb.append(keyNumber);
		sb.append(", fdrId=");
		sb.append(fdrId);
		sb.append(", callId=");
		sb.append(callId);
		sb.append(", displayName=");
		sb.append(displayName);
		sb.append(", today=");
		sb.append(today);
		sb.append(", photoPath=");
		sb.append(photoPath);
		sb.append(", thumbPath=");
		sb.append(thumbPath);
		sb.append(", favorite=");
		sb.append(favorite);
		sb.append(", blocked=");
		sb.append(blocked);
		sb.append(", neo=");
		sb.append(neo);
		sb.append(", version=");
		sb.append(version);
		sb.append(", status=");
		sb.append(status);
		sb.append(", flag=");
		sb.append(flag);
		
		return sb.toString();
	}
}
