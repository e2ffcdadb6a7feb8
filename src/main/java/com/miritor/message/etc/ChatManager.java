/*
 * Pulls chat messages from the session server, stores them in the local SQLite tables fdr_msg and
 * fdr_chatroom, and routes each one to an open screen, a popup or a status-bar notification. A
 * 4011 or 4041 arrival calls request4021. send4021 then sends a 4021 carrying the id of the last
 * stored message, and the worker handler's 4022 case passes the reply to recv4022. recv4022 stores
 * the message through handle4022 and asks again with the new id, until a reply with an empty MI
 * ends the chain. The chain state (lastMsgId, retry count, running and duplicate flags) is guarded
 * by lock4021. startWorker has to run first so that chatHandler exists to receive the replies.
 * Read-count updates from 4061 and the new-message badge count are handled here as well.
 */
package com.miritor.message.etc;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.CmnCode;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrConst;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrMsg;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.Whats;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.message.Message3Activity;
import com.miritor.message.PushPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatManager {
	/**
	 * Limit on consecutive failed or timed-out rounds. recv4022 increments retry4021Count before
	 * calling send4021, so counts 1 to 99 still resend and count 100 stops the chain: at most one
	 * first send plus 99 resends.
	 */
	private static final int LIMIT_RETRY_4021 = 100;
	
	/**
	 * Keyed by each receiver's getId(). handle4022 looks receivers up by room id, so a receiver
	 * registered under a room id gets that room's messages instead of a notification.
	 */
	static HashMap<String, IMsgReceivable> handlerMap = new HashMap<String, IMsgReceivable>();
	
	/**
	 * Built by initHandler on handlerThread's looper and set to null by releaseHandler. send4021
	 * attaches it to every 4021 request.
	 */
	private static WorkerHandler chatHandler;
	private static HandlerThread handlerThread;
	/**
	 * One-shot target. When an incoming message's group id or sender id equals it, handle4022
	 * clears it and opens that room's screen instead of notifying.
	 */
	public static String c2dmId;
    /**
     * When set, updateReadCount sends it one message with what 4062 and a "msg_id" bundle entry
     * for each id, whether or not that id's update succeeded.
     */
    public static Handler handler4061;
    /**
     * The most recent badge-count task. The next task cancels it.
     */
    private static AsyncTask<?, ?, ?> prevMsgNewCountTask;
	
	/**
	 * Id of the last 4022 message stored successfully, sent as MI in the next 4021. An empty value
	 * means the chain starts from the beginning.
	 */
	private static String lastMsgId = "";
	/**
	 * Any number of request4021 calls made during a running chain collapse into this one flag,
	 * which causes exactly one extra send when the chain ends.
	 */
	private static boolean duplicatedRequest4021 = false;
	// Set from a chain's first 4021 to its end; lastMsgId is still empty while the first one waits.
	private static boolean running4021 = false;
	// One lock for the chain state, which lastMsgId itself can't be: it is replaced.
	private static final Object lock4021 = new Object();
	/**
	 * Its monitor serializes startWorker and stopWorker, and its flag tells whether the worker is
	 * up.
	 */
	private static FdrManager.BooleanLock started = new FdrManager.BooleanLock(false);
	
	/**
	 * Consecutive failures since the last success. It is reset on success, on the end of a chain,
	 * and when the limit is hit.
	 */
	private static int retry4021Count = 0;
	
	/**
	 * Each PushPopup PendingIntent that toNotification sends is appended here, and clearPopups
	 * passes each one to AlarmManager.cancel.
	 */
	private static ArrayList<PendingIntent> popups = new ArrayList<PendingIntent>();
	
	
	/**
	 * Runs on handlerThread's looper, so 4022 processing and its database writes happen off the
	 * thread that sent the request. Only what 4022 is handled; other codes are ignored.
	 */
	private static class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			SesData ses;
			
			switch (msg.what) {
			case 4022:
				// The reply object arrives in msg.obj. recv4022 treats a null obj, or a result
				// code of SES_TIMEOUT, as a timeout.
				ses = (SesData) msg.obj;
				SQLiteDatabase db;
				
				db = FdrApplication.getWritableDatabase();
				recv4022(ses, db);
				
				break;

			}
		}
	}
	
	/**
	 * A second receiver with the same id replaces the first.
	 */
	public static void addMsgReceiver(IMsgReceivable receiver) {
		handlerMap.put(receiver.getId(), receiver);
	}
	
	public static void removeMsgReceiver(String id) {
		handlerMap.remove(id);
	}
	
	/**
	 * Acts only when the worker is not running. It resets the chain state so that a chain cut off
	 * by an earlier stop cannot leave running4021 set, which would turn every later request4021
	 * into a flag-only call.
	 */
	public static void startWorker(Context context)
	{
		synchronized (started) {
			if (!started.bool) {
				stopWorker();
				initHandler();

				// reset variables
				lastMsgId = "";
				duplicatedRequest4021 = false;
				running4021 = false;
				retry4021Count = 0;

				started.bool = true;
			}
		} // -- end synchronized
	}
	
	/**
	 * Stops the thread and drops the handler but leaves the chain flags alone; startWorker is what
	 * resets those.
	 */
	public static void stopWorker() {
		synchronized (started) {
			if (started.bool) {
				releaseHandler();

				started.bool = false;
			}
		} // -- end synchronized
	}
	
	/**
	 * The thread is created and started before the handler because the handler needs the thread's
	 * looper. HandlerThread.getLooper waits until that looper is ready.
	 */
	private static void initHandler() {
		if (handlerThread == null) {
			// setup handler&thread to work asynchronously
			handlerThread = new HandlerThread("UAStateAsyncWorker");
			handlerThread.start();
		}

		if (chatHandler == null) {
			chatHandler = new WorkerHandler(handlerThread.getLooper());
		}
	}
	
	/**
	 * Both fields are set to null so that the next initHandler builds a fresh thread and handler.
	 */
	private static void releaseHandler() {
		CmnCode.Threading.stopHandlerThread(handlerThread, true);
		handlerThread = null;
		chatHandler = null;
	}
	
	/**
	 * Runs on a new thread so that the ack and the wait for lock4021 do not block the caller. It
	 * acks with 4012 carrying the received flag, then starts or queues a pull.
	 */
	public static void handle4011RecvedAsync(final SesData d4011) {
		new Thread() {
			public void run() {
				SesData d4012 = new SesData(4012);
				d4012.setFlag(d4011.getFlag());
				SesManager.send(d4012);

				ChatManager.request4021();
			}
		}.start();
	}
	
	/**
	 * Same pattern as the 4011 case: ack with 4042 carrying the same flag, then pull.
	 */
	public static void handle4041RecvedAsync(final SesData d4041) {
		new Thread() {
			public void run() {
				SesData d4042 = new SesData(4042);
				d4042.setFlag(d4041.getFlag());
				SesManager.send(d4042);

				ChatManager.request4021();
			}
		}.start();
	}
	
	/**
	 * Applies the read-count change before sending the 4062 ack that carries the received flag.
	 */
	public static void handle4061RecvedAsync(final SesData d4061) {
		// use thread, not handler
		new Thread() {
			public void run() {
				ChatManager.updateReadCount(d4061);
				SesData d4062 = new SesData(4062);
				d4062.setFlag(d4061.getFlag());
				SesManager.send(d4062);
			}
		}.start();
	}
	
	/**
	 *문자 메세지 수신 등록 + 읽음 체크 
	 * 
	 **/
	public static void sendReceiptNotification(String fromId, String fromNumber, String msgId, List<String> msgIdList) {
		log(".sendReceiptNotification");
		// RI is this user and FI the other party. MI and ML are optional and each is added only
		// when non-null, so a request can carry both, either or neither.
		SesData d4061 = new SesData(4061);
		d4061.putBodyVal("RI", FdrManager.vars.userId);
		d4061.putBodyVal("FI", fromId);
		if (msgId != null) {
			d4061.putBodyVal("MI", msgId);
		}
		if (msgIdList != null) {
			d4061.putBodyArray("ML", msgIdList);
		}
		SesManager.send(d4061);
	}
	
	/**
	 * 서버에 따라 꼬리를 물어야함.
	 */
	public static void request4021() {
		FdrUtil.log("fdr_s", "ChatManager.request4021");
	    
		// Holding the lock makes the check and the send one step, so two callers cannot both start
		// a chain.
		synchronized (lock4021) {
			// While a chain is running only a flag is set; recv4022 sends once more when the chain
			// reaches its end.
			if (running4021) {
				// 진행 중인 것이 있음 -> 다음에 보냄
				FdrUtil.log("ChatManager.request4021: already transfering... (lastMsgId=" + lastMsgId + ", retry=" + retry4021Count + ")");
				
				if (!duplicatedRequest4021) {
					// The flag is a plain boolean, so ten calls during one chain still cause only
					// one extra send.
					duplicatedRequest4021 = true;
				}
			} else {
				// 이전 것이 없음 -> 즉시 보냄
				send4021();
			}
		}
	}

	/**
	 * Every caller shown already holds lock4021; the nested synchronized block is reentrant. The
	 * request carries chatHandler so that the reply comes back to the worker thread, with a
	 * 30-second timeout.
	 */
	private static void send4021() {
		synchronized (lock4021) {
			// Once the retry limit is reached, lastMsgId and the count are cleared and nothing is
			// sent, so the chain stops and the next request4021 starts again from an empty MI.
			if (retry4021Count >= LIMIT_RETRY_4021) {
				// 재전송 한계를 초과
				FdrUtil.log("ChatManager.send4021: exceed retry count. (lastMsgId=" + lastMsgId + ", retry=" + retry4021Count + ")");
				lastMsgId = "";
				retry4021Count = 0;
				running4021 = false;
			} else {
				SesData d4021 = new SesData(4021);
				// Empty on the first request of a chain, otherwise the id of the last stored
				// message.
				d4021.putBodyVal("MI", lastMsgId);
				d4021.setHandler(chatHandler);
				d4021.setTimeoutMsec(30 * 1000L);
				SesManager.send(d4021);
				// Set on every send, so a new chain that starts right after a chain ends is marked
				// running again.
				running4021 = true;
				
				FdrUtil.log("fdr_s", "ChatManager.send4021");
			}
		}
	}

	/**
	 * Worked chain: send MI "", reply MI=a is stored, lastMsgId=a, send MI=a, reply MI=b is
	 * stored, send MI=b, reply MI empty, chain ends. A timeout or a storage failure at any step
	 * resends the same MI with retry4021Count one higher.
	 */
	public static void recv4022(SesData d4022, SQLiteDatabase db) {
		synchronized (lock4021) {
			// 수신/미수신(수신 타임아웃)
			if (d4022 == null || d4022.getRT() == Errors.SES_TIMEOUT) {
				FdrUtil.log("ChatManager.recv4022: timeout! (lastMsgId=" + lastMsgId + ", retry=" + retry4021Count + ")");
				retry4021Count++;
				send4021();
				return;
			}
			
			String msgId = d4022.getBodyString("MI");
			
			// 맨마지막, 재전송횟수 초기화
			if (FdrUtil.isNullOrEmpty(msgId)) {
				lastMsgId = "";
				retry4021Count = 0;
				running4021 = false;

				// 중복 요청 있었으면 재요청
				if (duplicatedRequest4021) {
					// send4021 sets running4021 back to true. The flag is cleared after it, which
					// is harmless because the whole block holds lock4021.
					send4021();
					duplicatedRequest4021 = false;
				}
				
				return;
			}
			
			// 정상 수신
			try {
				// handle4022 returns true whenever it finishes, so in practice failures arrive as
				// exceptions. Either path resends the same MI so the message is not skipped.
				if (!handle4022(d4022, db)) {
					throw new Exception("handle4022: fail");
				}
			} catch (Exception e) {
				FdrUtil.log("ChatManager: recv4022: d4022=" + d4022, e);
				// 오류 발생 -> 다음 msg_id로 건너뛰지 않고 재전송하도록
				retry4021Count++;
				send4021();
				return;
			}
			
			// 정상 처리(db까지 처리됨)
			lastMsgId = msgId;
			retry4021Count = 0;
			send4021();
		} // -- end synchronized
	}
	
	/**
	 * Builds an FdrMsg from the 4022 body, finds or creates its room, stores it, then opens the
	 * room, notifies an open receiver, or posts a notification. A 10-character ST gets three zeros
	 * appended, which multiplies it by 1000 to turn seconds into milliseconds; an ST of any other
	 * length is taken as milliseconds already.
	 */
	public static boolean handle4022(SesData d4022, SQLiteDatabase db) {
		log(".handle4022 : " + d4022 + ", c2dmId=" + c2dmId);
		String sendTime = d4022.getBodyString("ST");
		if(sendTime.length() == 10)
		{
			sendTime = sendTime+"000";
		}
		FdrMsg msg = new FdrMsg(d4022.getBodyString("MI"));
		msg.roomId = "";
		msg.groupId = d4022.getBodyString("GI");
		msg.type = d4022.getBodyString("MT");
		msg.content = d4022.getBodyString("MS");
		msg.sendDate = new Date(FdrUtil.toLong(sendTime));
		msg.sender = new FdrFriend(d4022.getBodyString("FI"));
		msg.sender.number = d4022.getBodyString("FN");
		msg.sender.name = d4022.getBodyString("FM");
		
		// A one-to-one message is matched by the sender's id alone, a group message by its group
		// id.
		if (FdrUtil.isNullOrEmpty(msg.groupId)) {
			// 1:1대화
			ArrayList<String> array = new ArrayList<String>();
			array.add(msg.sender.fdrId);
			msg.roomId = getRoomIdByFriends(array, db);
		} else {
			// 그룹대화
			msg.roomId = getRoomIdByGroupId(msg.groupId, db);
		}
		
		// For a new group room, the members come from a blocking 2021 round trip in
		// getGroupMembers, which also saves unknown members locally.
		if (FdrUtil.isNullOrEmpty(msg.roomId)) {
			// no room!
			Chatroom chatroom = new Chatroom(Chatroom.createRoomId());
			chatroom.groupId = msg.groupId;
			
			if (FdrUtil.isNullOrEmpty(msg.groupId)) {
				chatroom.fdrIdList.add(msg.sender.fdrId);
			} else {
				chatroom.fdrIdList.addAll(getGroupMembers(msg.groupId, db));
			}
			
			chatroomToDb(chatroom, db);
			msg.roomId = chatroom.roomId;
		}
		
		// For type "G" the stored text comes from the JSON content; a conversion failure is logged
		// inside add4022ToDb and does not reach recv4022.
		add4022ToDb(msg, db);
		
		// if new message received by c2dm, just set again to launch message activity
		if (!FdrUtil.isNullOrEmpty(c2dmId) && (c2dmId.equals(msg.groupId) || c2dmId.equals(msg.sender.fdrId))) {
			log(".handle4022 : GCM");
			try {
				// Cleared before launching, so only the first matching message opens the screen.
				c2dmId = null;

				Intent intent = new Intent(FdrManager.getAppContext(), Message3Activity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setData(Uri.parse(msg.roomId));

				PendingIntent contentIntent = PendingIntent.getActivity(FdrManager.getAppContext(), 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				contentIntent.send();
			} catch (Exception ex) {
				log("" + ex.toString());
			}
		} else {
			log(".handle4022 : NOTI");
			// A screen registered under this room id is told the message id; any other case falls
			// through to toNotification.
			IMsgReceivable recvr = handlerMap.get(msg.roomId);
			if (recvr != null) {
				Handler handler = recvr.getHandler();
				FdrUtil.sendSimpleToHandler(Whats.MSG_RECVED, msg.msgId, handler);
			} else {
				toNotification(msg.roomId, msg.msgId, db);
			}
		}
		
		return true;
	}
	
	/**
	 * A type "G" message is stored with gbn 3 only when getGroupNotiText yields non-empty text,
	 * and exceptions there are swallowed. Any other type is stored as it came, with gbn 2. Returns
	 * the stored text, or null when the "G" branch threw.
	 */
	private static String add4022ToDb(FdrMsg msg, SQLiteDatabase db) {
		String msgForNoti = null;
		log(".add4022ToDb : msg=" + msg.toString());

		if (msg.type.equals("G")) {
			try {
				String noti = getGroupNotiText(msg, db);
				if (!FdrUtil.isNullOrEmpty(noti)) {
					addMsgToDb(msg.msgId, msg.roomId, msg.groupId, msg.sender.fdrId, msg.sender.number, msg.sender.name,
							msg.type, noti, msg.sendDate.getTime(), 3, db);
				}
				
				msgForNoti = noti;
			} catch (Exception e) {
				FdrUtil.log(e);
			}
		} else {
			addMsgToDb(msg.msgId, msg.roomId, msg.groupId, msg.sender.fdrId, msg.sender.number, msg.sender.name,
					msg.type, msg.content, msg.sendDate.getTime(), 2, db);
			msgForNoti = msg.content;
		}
		
		return msgForNoti;
	}
	
	/**
	 * Upserts one message row. It resolves or creates the room, fetches an unknown sender in the
	 * background, then updates by msg_id and inserts only when no row matched.
	 */
	public static void addMsgToDb(String msgId, String roomId, String groupId, String fromId,
			String fromNumber, String fromName, String msgType, String msgStr, long occurTime, int gbn, SQLiteDatabase wDb) {
		if (FdrUtil.isNullOrEmpty(roomId)) {
			if (FdrUtil.isNullOrEmpty(groupId)) {
				ArrayList<String> arraylist = new ArrayList<String>();
				arraylist.add(fromId);
				roomId = getRoomIdByFriends(arraylist, wDb);
			} else {
				roomId = getRoomIdByGroupId(groupId, wDb);
			}
		}
		
		// A room created here holds only fromId, even for a group id.
		if (FdrUtil.isNullOrEmpty(roomId)) {
			// no room!
			Chatroom chatroom = new Chatroom(Chatroom.createRoomId());
			chatroom.groupId = groupId;
			chatroom.fdrIdList.add(fromId);

			chatroomToDb(chatroom, wDb);
			roomId = chatroom.roomId;
		}
		
		log(".addMsgToDb : roomid=" + roomId);
		
		if (!FdrUtil.isNullOrEmpty(roomId)) {
			ContentValues cv = new ContentValues();
			
			log(".addMsgToDb1");
			
			if (!FdrUtil.isNullOrEmpty(fromId)) {
				Cursor cursor = null;
				
				try {
					cursor = wDb.rawQuery("select * from fdr_friends where fdr_id = ?", FdrUtil.formatQueryArg(fromId));
					// Only a sender missing from fdr_friends triggers the asynchronous fetch.
					if (!cursor.moveToNext()) {
						ContactsManager.insertUnknownFriendFromServerByFdrIdAsync(fromId);
					}
					cursor.close();
				} finally {
					FdrUtil.closeDb(cursor);
				}
			}
			
			cv.clear();
			cv.put("room_id", roomId);
			cv.put("group_id", groupId);
			cv.put("from_id", fromId);
			cv.put("from_number", fromNumber);
			cv.put("from_name", fromName);
			cv.put("msg_type", msgType);
			cv.put("msg_str", msgStr);
			cv.put("gbn", gbn);
			cv.put("insert_time", System.currentTimeMillis());

			log(".addMsgToDb2");
			
			// if not exists, insert. else update.
			String[] args = FdrUtil.formatQueryArg(msgId);
			// An update keeps the existing is_new, read_cnt and occur_time, because those columns
			// are put into cv only on the insert path.
			int cnt = wDb.update("fdr_msg", cv, "msg_id = ?", args);
			if (cnt == 0) {
				cv.put("msg_id", msgId);
				// Example: handle4022 passes gbn 2, so is_new becomes 1; gbn 1 stores 0.
				cv.put("is_new", gbn == 1 ? 0 : 1);
				cv.put("read_cnt", 1);
				cv.put("occur_time", occurTime);
				wDb.insert("fdr_msg", null, cv);
				
				log(".addMsgToDb3");
				
				// Group messages start with read_cnt set to the room's member_count. If no room
				// has that group id, the SQL subquery yields NULL.
				if (!FdrUtil.isNullOrEmpty(groupId)) {
					wDb.execSQL("update fdr_msg set read_cnt = (select member_count from fdr_chatroom where group_id = ?) where msg_id = ?",
							new Object[] { groupId, msgId });
				}
			}
			
			log(".addMsgToDb4");
		}
	}
	
	/**
	 * Unpacks a MsgObj into addMsgToDb; an empty room id there is resolved the same way as for
	 * other callers.
	 */
	public static void addMsgObjToDb(MsgObj msgObj, SQLiteDatabase wDb) {
		String msgId = msgObj.getMsgId();
		String roomId = msgObj.getRoomId();
		String groupId = msgObj.groupId;
		String fromId = msgObj.fromId;
		String fromNumber = msgObj.fromNumber;
		String fromName = msgObj.fromName;
		String msgType = msgObj.msgType;
		String msgStr = msgObj.msgStr;
		long occurTime = msgObj.occurTime;
		int gbn = msgObj.getGbn();
		log(".addMsgObjToDb : ocurr_time "+msgObj.occurTime);
		addMsgToDb(msgId, roomId, groupId, fromId, fromNumber, fromName, msgType, msgStr, occurTime, gbn, wDb);
	}

	/**
	 * Upserts a room keyed by room_id, creating an id when it has none. A room with no group id
	 * and a member count other than one is never written.
	 */
	public static void chatroomToDb(Chatroom room, SQLiteDatabase wDb) {
		log(".chatroomToDb(1) : " + room);
		if (room != null) {
			if (FdrUtil.isNullOrEmpty(room.roomId)) {
				room.roomId = Chatroom.createRoomId();
			}
			
			// Computed before groupId is defaulted, so members reflects fdrIdList alone.
			String members = room.formatMemberList();
			
			if (FdrUtil.isNullOrEmpty(room.groupId) && room.fdrIdList.size() == 1) {
				// A one-to-one room takes its single member's id as group id. updateReadCount's
				// query treats rooms whose group_id equals members as one-to-one rooms.
				room.groupId = room.fdrIdList.get(0);
			}
			
			if (!FdrUtil.isNullOrEmpty(room.groupId)) {
				if (room.fdrIdList.size() == 1) {
					// Example: one member "x" with group id "x" gives type "S"; one member with a
					// different group id, or two or more members, gives "G".
					room.hasGroup = !room.groupId.equals(room.fdrIdList.get(0));
				} else {
					room.hasGroup = true;
				}
				
				log(".chatroomToDb(2) : " + room);
				
				ContentValues cv = new ContentValues();
				cv.put("group_id", room.groupId);
				cv.put("type", room.hasGroup ? "G" : "S");
				cv.put("members", members);
				cv.put("member_count", room.fdrIdList.size());
				
				// if not exists, insert. else update.
				String[] args = FdrUtil.formatQueryArg(room.roomId);
				int cnt = wDb.update("fdr_chatroom", cv, "room_id = ?", args);
				if (cnt == 0) {
					cv.put("room_id", room.roomId);
					long rows = wDb.insert("fdr_chatroom", null, cv);
					log(".chatroomToDb(3) : rows=" + rows);
				}
			}
		}
	}
	
	/**
	 * The column order must match the indexes 0 to 14 read in getMsgFromCursor.
	 */
	public static String getMsgColumns() {
		return "rowid _id, msg_id, group_id, from_id, from_number, from_name, msg_type, msg_str, occur_time, room_id, gbn, read_cnt, insert_time, is_new, status";
	}
	
	/**
	 * Reads by position from a query using getMsgColumns(). is_new is true only when it equals 1.
	 */
	public static MsgObj getMsgFromCursor(Cursor cursor) {
        int _id = cursor.getInt(0);
        String msgId = cursor.getString(1);
        String groupId = cursor.getString(2);
        String fromId = cursor.getString(3);
        String fromNumber = cursor.getString(4);
        String fromName = cursor.getString(5);
        String msgType = cursor.getString(6);
        String msgStr = cursor.getString(7);
        long occurTime = cursor.getLong(8);
        String roomId = cursor.getString(9);
        int gbn = cursor.getInt(10);
        int readCnt = cursor.getInt(11);
        long insertTime = cursor.getLong(12);
        boolean isNew = cursor.getInt(13) == 1;
        
        int status = cursor.getInt(14);

        MsgObj ret = new MsgObj(msgId, roomId, gbn, occurTime);
        ret._id = _id;
        ret.groupId = groupId;
        ret.fromId = fromId;
        ret.fromNumber = fromNumber;
        ret.fromName = fromName;
        ret.msgType = msgType;
        ret.msgStr = msgStr;
        ret.readCnt = readCnt;
        ret.insertTime = insertTime;
        ret.isNew = isNew;
        ret.status = status;
        
        return ret;
    }
	
	
	
	/**
	 * 2021 요청으로 그룹 멤버를 가져오고, 없는 친구는 저장함.
	 */
	static ArrayList<String> getGroupMembers(String groupId, SQLiteDatabase db) {
		log(".getGroupMembers");
		ArrayList<String> members = new ArrayList<String>();
		
		// Sends a blocking 2021 with GI and returns each FI in FL except this user's. A null reply
		// or a missing FL gives an empty list.
		SesData request = new SesData(2021);
		request.putBodyVal("GI", groupId);
		SesData result = SesManager.sendWithWait(request);
		if (result != null) {
			JSONArray fl = result.getBodyArray("FL");
			if (fl != null) {
				int len = fl.length();
				for (int i = 0; i < len; i++) {
					JSONObject jo = fl.optJSONObject(i);
					String fi = jo.optString("FI", null);
					
					// 나자신을 제외
					if (!fi.equals(FdrManager.vars.userId)) {
						members.add(fi);
					}

					// 친구동기화
					FdrFriend friend = new FdrFriend(fi);
					// Members not found locally, and members already saved with flag 2, are
					// fetched again with a blocking 1141 and inserted with flag 2.
					if (!friend.load(db) || friend.flag == 2) {
						friend.name = jo.optString("NM");
						friend.flag = 2;
						
						try {
							SesData req = new SesData(1141);
							req.putBodyVal("TP", "F");
							req.putBodyVal("ID", friend.fdrId);
							req.putBodyVal("SF", "A");
							
							SesData res = SesManager.sendWithWait(req);
							if (res != null) {
								JSONObject jo2 = res.getBody();
								friend.today = jo2.getString("TD");
								friend.photoPath = jo2.getString("PP");
								friend.thumbPath = jo2.getString("TP");
							}
						} catch (Exception ex) {
							// A failed profile fetch is only logged; the friend is still inserted
							// with the name from the list.
							log(".getGroupMembers : ERROR=" + ex);
						}
						
						friend.insert(db);
					}
				}
			}
		}
		return members;
	}
	
	/**
	 * 친구 1명일 때만 방을 찾음
	 * @param fdrIds
	 * @param rDb
	 * @return
	 */
	public static String getRoomIdByFriends(ArrayList<String> fdrIds, SQLiteDatabase rDb) {
		String roomId = null;
		// Only a single-id list is looked up, so the joined members string is that id itself; any
		// other size returns null. The sort reorders the caller's list in place.
		if (fdrIds != null && fdrIds.size() == 1) {
			Collections.sort(fdrIds);
			String members = StringUtils.join(fdrIds, "^");
			
			log("getRoomIdByFriends : members=" + members);
			
			Cursor cursor = null;
			try {
				String[] args = { members };
				cursor = rDb.rawQuery("select room_id from fdr_chatroom where room_id is not null and members = ?", args);
				if (cursor.moveToNext()) {
					// Takes the first matching row.
					roomId = cursor.getString(0);
				}
				cursor.close();
			} catch (Exception ex) {
				log(" : getRoomIdByFriends : " + ex.toString());
			} finally {
				FdrUtil.closeDb(cursor);
			}
		}
		return roomId;
	}
	
	/**
	 * @param groupId
	 * @param db
	 * @return
	 */
	public static String getRoomIdByGroupId(String groupId, SQLiteDatabase db) {
		String roomId = null;

		// An empty group id or a query error returns null, which makes the callers create a new
		// room.
		if (!FdrUtil.isNullOrEmpty(groupId)) {
			Cursor cursor = null;
			try {
				String[] args = { groupId };
				cursor = db.rawQuery("select room_id from fdr_chatroom where group_id = ?", args);
				if (cursor.moveToNext()) {
					roomId = cursor.getString(0);
				}
				cursor.close();
			} catch (Exception ex) {
				log(".getRoomIdByGroupId : " + ex.toString());
			} finally {
				FdrUtil.closeDb(cursor);
			}
		}
		
		return roomId;
	}
	
	
	public static String getRoomIdByMsgId(String msgId, SQLiteDatabase db) {
		String roomId = null;

		// Returns null for an empty id, for no matching row, or when the query throws.
		if (!FdrUtil.isNullOrEmpty(msgId)) {
			Cursor cursor = null;
			try {
				String[] args = { msgId };
				cursor = db.rawQuery("select room_id from fdr_msg where msg_id = ?", args);
				if (cursor.moveToNext()) {
					roomId = cursor.getString(0);
				}
				cursor.close();
			} catch (Exception ex) {
				log(".getRoomIdByMsgId : " + ex.toString());
			} finally {
				FdrUtil.closeDb(cursor);
			}
		}
		
		return roomId;
	}
	
	/**
	 * '초대명단' 메세지 표시용
	 * 그룹일때 content는 Message에 json형태로 저장되어있다.
	 * FG : I-Invite, O-Out
	 * FL은 초대명단이고, FG는 상태(초대,퇴장)이다. 
	 * @param msg
	 * @param db
	 * @return
	 */
	private static String getGroupNotiText(FdrMsg msg, SQLiteDatabase db) {
		// Turns group-change JSON into display text. Names of the FL entries other than the sender
		// are collected; FG "I" with at least one name gives the invite text, FG "O" gives the
		// exit text, and anything else, including a parse error, gives "".
		StringBuilder sb = new StringBuilder();
		
		try {
			JSONObject obj = new JSONObject(msg.content);
			log(".getGroupNotiText : obj=" + obj);
			JSONArray fl = obj.getJSONArray("FL");
			String fg = obj.optString("FG", null);
			
			ArrayList<String> displayNames = new ArrayList<String>();
			FdrFriend sender = msg.sender;
			
			// When the sender is this user, the local name is used instead of a database lookup.
			if (sender.fdrId.equals(FdrManager.vars.userId)) {
				sender.name = FdrManager.vars.fdrName;
			} else {
				sender.load(db);
			}
			
			if (fl != null) {
				for (int i = 0; i < fl.length(); i++) {
					JSONObject jo = fl.optJSONObject(i);
					String fi = jo.optString("FI", null);
					
					// 본인이 아닌 것
					if (!fi.equals(sender.fdrId)) {
						FdrFriend friend = new FdrFriend(fi);
						friend.number = jo.optString("FN", null);
						friend.name = jo.optString("FM", null);
						
						// The JSON values are set first, then load(db) runs over them.
						friend.load(db);
						displayNames.add(friend.name);
					}
				}
				
				if (fg.equals("I") && displayNames.size() > 0) {
					sb.append(FdrUtil.getString(R.string.MESSAGES_MSG_INVITE, sender.name, StringUtils.join(displayNames,
									", ")));
				} else if (fg.equals("O")) {
					sb.append(FdrUtil.getString(R.string.MESSAGES_MSG_EXIT_ROOM, sender.name));
				}

				msg.saveFriends(db);
			}
		} catch (Exception e) {
			log(".getGroupNotiText : err=" + e);
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns early on an empty id. Otherwise it refreshes the badge and, only for rooms with
	 * pushAlert on, shows either the PushPopup screen or a status-bar notification.
	 */
	public static void toNotification(String roomId, String msgId, SQLiteDatabase db) {
		log(".toNotification : roomId = " + roomId + ", msgPopupFlag=" + FdrApplication.msgPopupFlag + ", finishFlag=" + FdrApplication.finishFlag );


		if (FdrUtil.isNullOrEmpty(msgId)
			|| FdrUtil.isNullOrEmpty(roomId)) {
			return;
		}
		
		Context context = FdrManager.getAppContext();
		//배지처리
		updateMsgNewCount(context);

		Cursor cursor = null;

		try {
			Chatroom chatroom = new Chatroom(roomId);
			chatroom.load(db);// 알림활성화설정

			if (chatroom.pushAlert) {

				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

				KeyguardManager km = (KeyguardManager) FdrManager.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);

				boolean screenLock = false;

				// The screen counts as locked when it is off or the keyguard is restricting input.
				if (!pm.isScreenOn() || km.inKeyguardRestrictedInputMode()) {
					screenLock = true;
				} else {
					screenLock = false;
				}



				boolean msgPopup = FdrConfig.getValue(db, FdrConfig.ConfigKey.MsgPopup).equals("Y");
				boolean msgIdlePopup = FdrConfig.getValue(db, FdrConfig.ConfigKey.MsgIdlePopup).equals("Y");

				// 메시지 처리 화면 표시설정
				if (!FdrApplication.finishFlag
						&& (FdrApplication.msgPopupFlag
							// 화면 꺼지거나 잠겨 있으면
							|| (screenLock && msgIdlePopup)
							// 앱 꺼져있으면서,환경설정에서 메시지알림 처리화면 표시설정
							|| (FdrApplication.activityCount.get() < 1 && !screenLock && msgPopup))) {

					JSONObject json = new JSONObject();
					json.put("MI", msgId);

					Intent intent = new Intent(context, PushPopup.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.setData(Uri.parse(json.toString()));

					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					popups.add(contentIntent);
					contentIntent.send();

					PushPopup.wakeupWindow();
				} else {
					// push alert
					boolean msgPreview = FdrConfig.getValue(db, FdrConfig.ConfigKey.Preview).equals("Y");
					// Reads the stored row because the notification text and sender come from the
					// database, not from the 4022 body.
					cursor = db.rawQuery("select from_id, msg_type, msg_str, gbn from fdr_msg where msg_id=?",
							FdrUtil.formatQueryArg(msgId));

					// 처리화면 띄우지 않아도 되는 것일 때,
					if (cursor.moveToNext()) {
						// This constructor stamps the current time as occurTime.
						MsgObj msg = new MsgObj(msgId, roomId, cursor.getInt(3));
						msg.msgType = cursor.getString(1);
						msg.msgStr = cursor.getString(2);

						FdrFriend friend = new FdrFriend(cursor.getString(0));
						cursor.close();

						friend.load(db);
						notiPush(context, roomId, friend.name, msg, msgPreview, db);
					}
				}
			}
		} catch (Exception ex) {
			log(".toNotification" + ex.toString());
		} finally {
			// 예외 발생 여부와 관계 없이, cursor 닫음
			FdrUtil.closeDb(cursor);
		}
	}
	
	public static String getNotiText(String name, MsgObj msg, boolean msgPreview) {
		String text = msg.msgStr;
		if (msgPreview) {
			if (msg.msgType.equals("P")) {
				text = FdrUtil.getString(R.string.P, name);
			} else if (msg.msgType.equals("V")) {
				text = FdrUtil.getString(R.string.V, name);
			} else if (msg.msgType.equals("I")) {
				text = FdrUtil.getString(R.string.I, name);
			}
		} else {
			text = FdrUtil.getString(R.string.M, name);
		}
		
		return text;
	}
	
	/**
	 * Always posts under notification id 999, so each new message replaces the previous
	 * notification. The ticker reads "name - text" only when preview is on.
	 */
	public static void notiPush(Context context, String roomId, String name, MsgObj msg, boolean msgPreview, SQLiteDatabase db) {
		Intent intent = new Intent(context, Message3Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setData(Uri.parse(roomId));

		String notiText = getNotiText(name, msg, msgPreview);
		String tickText = name + " - " + notiText;
		if (!msgPreview) {
			// 미리보기 설정 OFF
			tickText = notiText;
		}

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification noti = new Notification(R.drawable.statusicon_05, tickText, System.currentTimeMillis());

		// 알림음 설정

		String ringtone = FdrConfig.getValue(db, FdrConfig.ConfigKey.MsgRingtone);
		boolean ringMode = FdrConfig.getValue(db, FdrConfig.ConfigKey.MsgRingMode).equals("Y");
		boolean vibrateMode = FdrConfig.getValue(db, FdrConfig.ConfigKey.MsgVibrateMode).equals("Y");

		if (ringMode) {
			// A non-empty MsgRingtone URI is used as the sound; otherwise the default notification
			// sound is used.
			if (!FdrUtil.isNullOrEmpty(ringtone)) {
				// 다른 알림음으로 설정 되어있으면 다른 알림음으로.
				noti.audioStreamType |= AudioManager.STREAM_NOTIFICATION;
				Uri uri = Uri.parse(ringtone);
				noti.sound = uri;
			} else {
				noti.defaults |= Notification.DEFAULT_SOUND;
			}
		}

		// 진동 설정

		if (vibrateMode) {
			noti.vibrate = FdrConst.VIBRATE_PATTERN;
		}

		// Auto-cancel removes the notification once it is tapped.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		noti.setLatestEventInfo(context, name, notiText, contentIntent);
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNM.notify(999, noti);
	}


	
	/**
	 * MI wins over ML: when both are present only MI is used. ML entries that fail getString are
	 * skipped.
	 */
	public static void updateReadCount(SesData data) {
		log(".updateReadCount : 4061" + data);
		if (data != null
				&& (!FdrUtil.isNullOrEmpty(data.getBodyString("MI")) || data.getBodyArray("ML") != null)) {
			String msgId = data.getBodyString("MI");
			JSONArray msgIds = data.getBodyArray("ML");
			
			ArrayList<String> list = new ArrayList<String>();
			if (!FdrUtil.isNullOrEmpty(msgId)) {
				list.add(msgId);
			} else if (msgIds != null) {
				for (int i = 0; i < msgIds.length(); i++) {
					try {
						list.add(msgIds.getString(i));
					} catch (Exception e) {
					}
				}
			}
			
			SQLiteDatabase db;
			String query;
			
			// Uses the same monitor as the badge count query in updateMsgNewCount.
			synchronized (ChatManager.class) {
				for (int i = 0; i < list.size(); i++) {
					String currentId = list.get(i);

					try {
						// 해당 메세지, 또는 1:1 대화방이면 그 방의 메세지 읽음 수 차감
						query = "update fdr_msg set read_cnt = read_cnt - 1 where read_cnt > 0 and  (msg_id = ?"
								+ " or room_id = (select c.room_id from fdr_msg m join fdr_chatroom c on m.room_id = c.room_id and c.group_id = c.members where m.msg_id = ?))";

						db = FdrApplication.getWritableDatabase();
						db.execSQL(query, new Object[] { currentId, currentId });
					} catch (Exception ex) {
						log(".updateReadCount : " + ex.toString());
					} finally {
						if (handler4061 != null) {
                            Message msg = new Message();
                            msg.what = 4062;
                            Bundle bundle = new Bundle();
                            bundle.putString("msg_id", currentId);
                            msg.setData(bundle);
                            handler4061.sendMessage(msg);
                        }
					}
				} // -- end for
			} // -- end synchronized
		}
	}

	/**
	 * The background step only cancels the previous task and records this one. The count query
	 * runs in onPostExecute on the main thread, and only when badge slot 3 exists, a context is
	 * set and the main activity is visible.
	 */
	public static void updateMsgNewCount(final Context c) {
        try {
            AsyncTask<Context, Void, Void> task = new AsyncTask<Context, Void, Void>() {
                Context context;

                @Override
                protected Void doInBackground(Context... arg) {
                    // A task cancelled this way gets onCancelled instead of onPostExecute, so it
                    // skips the badge refresh.
                    if (prevMsgNewCountTask != null) {
                        prevMsgNewCountTask.cancel(true);
                    }
                    prevMsgNewCountTask = this;
                    context = arg[0];
                    return null;
                }

                @Override
                protected void onCancelled() {
                    log(".updateMsgNewCount.onCancelled");
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (FdrMainActivity.badges.size() > 3
                            && context != null
                            && FdrMainActivity.visible) {
                        int newCount = 0;
                        Cursor cursor = null;

                        synchronized (ChatManager.class) {
                            try {
                                SQLiteDatabase db = FdrApplication.getReadableDatabase();
                                String query = "select count(*) from fdr_msg where is_new = 1";
                                cursor = db.rawQuery(query, null);
                                if (cursor.moveToNext()) {
                                    newCount = cursor.getInt(0);
                                    FdrMainActivity.showBadge(3, newCount);
                                }
                            } catch (Exception ex) {
                                FdrUtil.log("fdr_s", "ChatManager.updateMsgNewCount : " + ex);
                            } finally {
                                FdrUtil.closeDb(cursor);
                            }
                        }

                        // A zero count, or a query that failed before setting it, hides badge 3.
                        if (newCount < 1) {
                            FdrMainActivity.hideBadge(3);
                        }
                    }
                }
            };

            task.execute(c);
        } catch (Exception e) {
            FdrUtil.log(e);
        }
    }

	
	/**
	 * Passes every PendingIntent collected by toNotification to AlarmManager.cancel.
	 */
	public static void clearPopups() {
		AlarmManager am = (AlarmManager) FdrManager.getAppContext().getSystemService(Context.ALARM_SERVICE);

		for (int i = 0; i < popups.size(); i++) {
			am.cancel(popups.get(i));
		}
	}

	/**
	 * Every log line gets the "fdr_s" tag and is prefixed with "ChatManager".
	 */
	private static void log(String text) {
		FdrUtil.log("fdr_s", "ChatManager" + text);
	}
	
	
	/**
	 * Message row model. Id, room, gbn and occurTime are fixed at construction, and the other
	 * fields are filled by callers such as getMsgFromCursor.
	 */
	public static class MsgObj {
		private String msgId;
		private String roomId;
		private int gbn;
		private long occurTime;
		
		public String groupId;
		public String fromId;
		public String fromNumber;
		public String fromName;
		public String msgType;
		public String msgStr;
		public int readCnt;
		
		public int _id;
		public long insertTime;
		public boolean isNew = true;
		
		public int status = 0;
		
		public FdrFriend friend;

		public MsgObj(String msgId, String roomId, int gbn, long occurTime) {
			this.msgId = msgId;
			this.roomId = roomId;
			this.gbn = gbn;
			this.occurTime = occurTime;
		}
		
		/**
		 * occurTime defaults to the current time.
		 */
		public MsgObj(String msgId, String roomId, int gbn) {
			this(msgId, roomId, gbn, System.currentTimeMillis());
		}
		
		public String getMsgId() {
			return msgId;
		}
		
		public String getRoomId() {
			return roomId;
		}
		
		public int getGbn() {
			return gbn;
		}
		
		public long getOccurTime() {
			return occurTime;
		}
		
		/**
		 * Used in log lines such as the one in add4022ToDb's caller chain.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("roomId=").append(roomId);
			sb.append(", msgId=").append(msgId);
			sb.append(", groupId=").append(groupId);
			sb.append(", fromNumber=").append(fromNumber);
			sb.append(", fromName=").append(fromName);
			sb.append(", msgType=").append(msgType);
			sb.append(", msgStr=").append(msgStr);
			sb.append(", occurTime=").append(occurTime);
			sb.append(", gbn=").append(gbn);
			sb.append(", readCnt=").append(readCnt);
			sb.append(", _id=").append(_id);
			sb.append(", insertTime=").append(insertTime);
			
			return sb.toString();
		}
	}
}
