/*
 * Holds one chat room's id, group id, member ids and loaded member records, and keeps them in step
 * with the fdr_chatroom table. load fills the object from its row, updateMembers writes the member
 * list back inside a transaction, and addMembers merges new ids, asks the server through
 * SesManager on a background task, then persists and reports the outcome through a Handler. Member
 * ids are stored as one string joined by "^", sorted and without the user's own id.
 */
package com.miritor.message.etc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class Chatroom {
	public String roomId = new String();
	public String groupId = new String();
	
	/**
	 * fdrIdList holds member ids; members holds the matching FdrFriend records built by load.
	 */
	public ArrayList<String> fdrIdList = new ArrayList<String>();
	public ArrayList<FdrFriend> members = new ArrayList<FdrFriend>();
	public boolean hasGroup = false;
	public boolean pushAlert = true;
		
	public Chatroom(String roomId){
		this.roomId = roomId;
		this.members.clear();
		this.fdrIdList.clear();
	}
	
	public Chatroom(String roomId , String groupId){
		this.roomId = roomId;
		this.groupId = groupId;
		// A room counts as a group whenever a non-empty group id is given.
		this.hasGroup = !FdrUtil.isNullOrEmpty(groupId);
		this.members.clear();
		this.fdrIdList.clear();
	}
	
	public ArrayList<String> getFdrIdList(){
		// Rebuilds the id list from members only when the counts differ and members is non-empty;
		// otherwise the stored list is returned as is.
		if(this.fdrIdList.size() != this.members.size() && this.members.size() > 0){
			this.fdrIdList.clear();
			for (FdrFriend friend : this.members) {
				this.fdrIdList.add(friend.fdrId);
			}
		}
		
		return this.fdrIdList;
	}
	
	public void parseMembers(String members){
		// split takes a regex, so the caret is escaped; "a^b" adds "a" and "b". Ids are appended
		// to the existing list rather than replacing it.
		String[] memberAry = members.split("\\^");
		
		for (String memberNumber : memberAry) {
			fdrIdList.add(memberNumber);
		}
	}
	
	/**
	 * 멤버리스트가 담긴 ArrayList ==> String 형으로 변환
	 */
	public String formatMemberList(){
		String formatString = "";
		if(this.fdrIdList != null){
			// Mutates the list itself: removes the first occurrence of the user's own id, then
			// sorts. For [c, me, a] the result is "a^c".
			this.fdrIdList.remove(FdrManager.vars.userId);
			Collections.sort(this.fdrIdList);
			formatString = StringUtils.join(this.fdrIdList, "^");
		}
		return formatString;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("roomId=");
		sb.append(roomId);
		sb.append(", fdrIdList=");
		sb.append(this.fdrIdList);
		
		return sb.toString();
	}
	
	/**
	 * DB에서 roomId에 해당하는 데이터 삭제
	 */
	public void delete(SQLiteDatabase wDb) {
		try {				
			String[] args = {roomId}; 
			
			wDb.delete("fdr_chatroom", "room_id = ?", args);
			// Deletes the room row and every message of the room.
			wDb.delete("fdr_msg", "room_id = ?", args);
		} catch (Exception e) {
			FdrUtil.log("ChatManager : getRoomIdByFriends : " + e.toString());
		}
	}
	
	
	/**
	 * DB에서 roomId에 해당하는 데이터를 읽어서 해당 정보 설정.
	 */
	public boolean load(SQLiteDatabase rDb){
		boolean result = false;
		fdrIdList.clear();
		this.members.clear();
		
		Cursor cursor = null;
		try {
			String[] args = {this.roomId};			
			cursor = rDb.rawQuery("select * from fdr_chatroom where room_id = ?", args);
			if(cursor.moveToNext()){
				String members = cursor.getString(cursor.getColumnIndex("members"));
				if(!FdrUtil.isNullOrEmpty(members)) {
					// Empty members leaves fdrIdList empty, since it was cleared above.
					this.fdrIdList = new ArrayList<String>(Arrays.asList(members.split("\\^")));
				}
				this.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
				this.hasGroup = cursor.getString(cursor.getColumnIndex("type")).equals("G");
				this.pushAlert = cursor.getInt(cursor.getColumnIndex("push_alert")) == 1;
				
				result = true;
			}
			cursor.close();

			// Ids without a stored friend get a placeholder record named as unknown user, so
			// members keeps the same length and order as fdrIdList.
			for(int idx=0;idx<fdrIdList.size();idx++){
				FdrFriend fdr = FdrFriend.getFriendFromDbById(fdrIdList.get(idx), rDb);
				if (fdr != null){
					this.members.add(fdr);
				} else{
					FdrFriend unknown = new FdrFriend(fdrIdList.get(idx));
					unknown.name = FdrUtil.getString(R.string.CONTACTS_UNKNOWN_USER);
					this.members.add(unknown);
				}
			}
		} catch (Exception e) {
			FdrUtil.log("Chatroom.load : " + e.toString());
		} finally {
			FdrUtil.closeDb(cursor);
		}
		
		// True only when the room row exists.
		return result;
	}
	
	public boolean updateMembers(SQLiteDatabase wDb){
		boolean result = false;
		// A room with one member and no group id uses that member's id as group id; e.g. [b] gives
		// group id "b", and since members is then also "b" the type becomes "S".
		if(this.fdrIdList.size() == 1 && FdrUtil.isNullOrEmpty(this.groupId)){
			this.groupId = this.fdrIdList.get(0);
		}

		// Without both ids nothing is written and false is returned.
		if(FdrUtil.isNullOrEmpty(this.groupId) || FdrUtil.isNullOrEmpty(this.roomId)) return result;
		
		try {
			String members = this.formatMemberList();
			wDb.beginTransaction();
			
			String[] args = {this.roomId};
			
			ContentValues cv = new ContentValues();
			cv.put("group_id", this.groupId);
			// As in ChatManager.chatroomToDb: a 1:1 room has its single member as group id.
			cv.put("type", this.groupId.equals(members) ? "S" : "G");
			cv.put("members", members);
			// Counted after formatMemberList has removed the user's own id.
			cv.put("member_count", this.fdrIdList.size());
			
			int affectedRows = wDb.update("fdr_chatroom", cv, "room_id = ?", args);
			// The transaction is committed only if exactly one row changed; otherwise
			// endTransaction rolls it back.
			if(affectedRows == 1){ 
				result = true;
				wDb.setTransactionSuccessful();
			}
		} catch (Exception e) {
			FdrUtil.log("ChatManager : load : " + e.toString());
		}finally{
			try{if(wDb != null) wDb.endTransaction();} catch (Exception e) {FdrUtil.log(e);}
		}

		return result;
	}
	
	public void addMembers(ArrayList<String> fdrIds, Handler handler, Context context){
		// Empty input reports failure code 1 at once.
		if(fdrIds == null || fdrIds.size() <= 0){
			handler.sendEmptyMessage(1);
			return;
		}

		SQLiteDatabase wDb = FdrApplication.getReadableDatabase();
		this.load(wDb);
		
		// Drops ids already in the room from the caller's list, then appends the rest, so fdrIds
		// ends up holding only the new members.
		fdrIds.removeAll(fdrIdList);
		fdrIdList.addAll(fdrIds);
		
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>(){
			SQLiteDatabase wDb;
			@Override
			protected Void doInBackground(Object... params) {
				if(params != null) {
					Handler handler = (Handler)params[0];
					wDb = (SQLiteDatabase)params[1];
					SesData result = null;
					
					// Without a group the whole member list plus the user's own id is sent as
					// request 2011; a group sends request 2031 with the group id and only the new
					// ids.
					if(!hasGroup) {
						ArrayList<String> fdrList = new ArrayList<String>();
						fdrList.addAll(fdrIdList);
						
						if(!fdrList.contains(FdrManager.vars.userId)) {
							fdrList.add(FdrManager.vars.userId);  
						}

						SesData data = new SesData(2011);
						data.putBodyArray("FL", fdrList);
						result = SesManager.sendWithWait(data);
					}else{
						String[] array = new String[fdrIds.size()];
						SesData data = new SesData(2031);
						data.putBodyVal("GI", groupId);
						data.putBodyArray("FL", fdrIds.toArray(array));
						result = SesManager.sendWithWait(data);
					}
					
					FdrUtil.log("fdr_s","Chatroom.addMemgers : result = " + result);
					// Return code 0 means success: a returned "GI" replaces the group id before
					// saving. The handler gets 0 if the save worked, 1 if not, otherwise the
					// server's code, or 1 when no reply came.
					if(result != null && result.getRT() == 0){
						if(result.getBodyString("GI") != null){
							groupId = result.getBodyString("GI");
						}
						
						if(updateMembers(wDb)){
							handler.sendEmptyMessage(0);
						}else{
							handler.sendEmptyMessage(1);
						}
					}else{
						handler.sendEmptyMessage(result != null ? result.getRT() : 1);
					}
				}				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) { }
		};
		task.execute(handler, wDb);
		
	}

	public boolean setPushAlert(boolean alertPush, SQLiteDatabase wDb){
		boolean result = false;
		
		try {
			String[] args = {this.roomId};
			ContentValues cv = new ContentValues();
			cv.put("push_alert", (alertPush ? 1 : 0));
			
			int affectedRows = wDb.update("fdr_chatroom", cv, "room_id=?", args);
			// Stored as 1 or 0; true only when exactly one row was updated.
			if(affectedRows == 1) result = true;
		} catch (Exception e) {
			FdrUtil.log("ChatManager : load : " + e.toString());
		}
		
		return result;
	}
	
	public static String createRoomId(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    	// 17-digit timestamp plus three random digits: nextInt(1000)+1000 lies in 1000..1999, so
    	// dropping the first character gives a zero-padded 000..999; 7 becomes "007".
    	return sdf.format(new Date()) + Integer.toString(new Random().nextInt(1000) + 1000).substring(1);
	}
}
