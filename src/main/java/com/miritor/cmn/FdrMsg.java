/*
 * Models one chat message and fills it from its fdr_msg row; saveFriends stores the friend list
 * carried in the message's JSON content into fdr_msg_friends. Fields keep their defaults until
 * load finds the row.
 */
package com.miritor.cmn;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FdrMsg {
	public String msgId;
	public String roomId;
	public String groupId;
	public int action = 1;
	public String type = "M";
	public String content;
	public int readCount = 0;
	public boolean isNew = false;
	public int status = 0;
	public Date createDate;
	public Date sendDate;
	public FdrFriend sender;

	public FdrMsg(String msgId) {
		this.msgId = msgId;
	}

	/**
	 * Returns false without a query if the database is null or closed or msgId is empty, and also
	 * when no row matches. Sender fields are read only when the result has a from_id column;
	 * otherwise sender is left unchanged.
	 */
	public boolean load(SQLiteDatabase db) {
		if (db != null && db.isOpen() && !FdrUtil.isNullOrEmpty(msgId)) {
			String query = "select * from fdr_msg where msg_id = ?";
			Cursor cursor = db.rawQuery(query, FdrUtil.formatQueryArg(msgId));
			if (cursor.moveToNext()) {
				roomId = FdrUtil.getColumnString(cursor, "room_id");
				groupId = FdrUtil.getColumnString(cursor, "group_id");
				action = FdrUtil.getColumnInt(cursor, "gbn");
				type = FdrUtil.getColumnString(cursor, "msg_type");
				content = FdrUtil.getColumnString(cursor, "msg_str");
				status = FdrUtil.getColumnInt(cursor, "status");
				readCount = FdrUtil.getColumnInt(cursor, "read_cnt");
				isNew = FdrUtil.getColumnInt(cursor, "is_new") == 1;
				// Both times are stored as epoch milliseconds.
				createDate = new Date(FdrUtil.getColumnLong(cursor, "insert_time"));
				sendDate = new Date(FdrUtil.getColumnLong(cursor, "occur_time"));
				if (cursor.getColumnIndex("from_id") > -1) {
					sender = new FdrFriend(FdrUtil.getColumnString(cursor, "from_id"));
					sender.number = FdrUtil.getColumnString(cursor, "from_number");
					sender.name = FdrUtil.getColumnString(cursor, "from_name");
				}
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * Parses content as JSON and inserts one row per FL entry that has a non-empty FI, skipping
	 * the sender's own id. Invalid JSON, a missing FL array or a null sender raises an exception,
	 * which is logged and gives false. Rows inserted before a failure remain, since no transaction
	 * wraps the loop.
	 */
	public boolean saveFriends(SQLiteDatabase db) {
		try {
			JSONObject jobj = new JSONObject(content);
			JSONArray gArr = jobj.getJSONArray("FL");

			if (FdrUtil.isNullOrEmpty(msgId) || gArr == null) {
				return false;
			}

			for (int i = 0; i < gArr.length(); i++) {
				JSONObject friendInfo = gArr.optJSONObject(i);
				String fi = friendInfo.optString("FI", null);
				String fn = friendInfo.optString("FN", null);
				String fm = friendInfo.optString("FM", null);

				if (!FdrUtil.isNullOrEmpty(fi)) {
					// the sender is not stored among the friends
					if (fi.equals(sender.fdrId)) {
						continue;
					}

					String query = "insert into fdr_msg_friends "
						+ " (msg_id, fdr_id, number, name) values "
						+ " (?,?,?,?)";
					db.execSQL(query, new Object[] { msgId, fi, fn, fm });
				}
			}
			return true;
		}
		catch (Exception e) {
			FdrUtil.log(".saveFriends : ", e.toString());
		}
		return false;
	}
}
