/*
 * Shows a translucent, portrait-only popup for an incoming push, either for a message already
 * stored in fdr_msg (JSON key "MI") or for a payload carrying sender, type and text ("FI", "MT",
 * "MS"). onCreate reads the ring, vibrate and preview settings and calls showDialog, and
 * onNewIntent calls it again with the newer intent, so one instance can show successive pushes.
 * showDialog plays the sound, vibrates and shows the dialog; on the first show after creation it
 * also wakes the screen and disables the keyguard through static locks, which finish restores.
 * Cancelling hands the message to ChatManager, while work opens the chat room or calls
 * ChatManager.request4021.
 */
package com.miritor.message;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrConst;
import com.miritor.cmn.FdrDialog;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.message.etc.ChatManager;

import org.json.JSONObject;

public class PushPopup extends Activity{
	/**
	 * Static, so it outlives single instances: onCreate sets it true and the first showDialog
	 * clears it, which is what lets wakeupWindow act once per creation.
	 */
	static boolean blnCreate = true;
	FdrDialog dialog;
	boolean ringMode, vibrateMode, screenLock, msgPreview;
	Vibrator vibrator;
	
	static String wakelockTag = "com.miritor";
	static PowerManager pm;
	static PowerManager.WakeLock wakelock;
	static KeyguardManager.KeyguardLock kl;
	static KeyguardManager km;
	/**
	 * True while this class treats the keyguard as enabled; wakeupWindow sets it false after
	 * disabling the keyguard and reenableGuard sets it back.
	 */
	static boolean keyLock = true;
	
	MediaPlayer mp;
	Intent intent;	
	Uri ringtoneUri;
	String msg, roomId, msgId;
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		context = this;
		PushPopup.blnCreate = true;
		FdrApplication.msgPopupFlag = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity = this;
		
		screenLock = false;
    	mp = new MediaPlayer();
    	vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    	
    	intent = getIntent();
		dialog = new FdrDialog(this);
		
		pm = (PowerManager) FdrManager.getAppContext().getSystemService(Context.POWER_SERVICE);
		// screenLock records whether the screen was off when the popup was created.
		if(pm.isScreenOn()){
			screenLock = false;
		}else {
			screenLock = true;
		}
		
		try{
			SQLiteDatabase wDb = FdrApplication.getWritableDatabase();
			
	    	// Each setting counts as on only when stored as exactly "Y".
	    	ringMode = FdrConfig.getValue(wDb, FdrConfig.ConfigKey.MsgRingMode).equals("Y");
	    	vibrateMode = FdrConfig.getValue(wDb, FdrConfig.ConfigKey.MsgVibrateMode).equals("Y");
	    	msgPreview = FdrConfig.getValue(wDb, FdrConfig.ConfigKey.Preview).equals("Y");
	    	
	    	if(ringMode){
	    		String msgRingtone = FdrConfig.getValue(wDb, FdrConfig.ConfigKey.MsgRingtone);
	    		// An empty stored ringtone falls back to the system default notification sound.
	    		if(FdrUtil.isNullOrEmpty(msgRingtone)){
	    			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    		}else {
	    			ringtoneUri = Uri.parse(msgRingtone);
				}
	    	}
	    	
			log(".onCreate : data=" + intent.getDataString());
	    	showDialog(wDb);

		} catch (Exception e) {
			log(".onCreate : ERROR=" + e.toString());
		}
	}
	
	public void showDialog(SQLiteDatabase db) throws Exception {
		String dialogTitle = "";
		String dialogText = "";
		
		// Nothing is shown, played or updated when the intent carries no data string.
		if(!FdrUtil.isNullOrEmpty(intent.getDataString())) {			
			// A popup reused through onNewIntent keeps no room or message of the previous push.
			roomId = null;
			msgId = null;
			JSONObject json = new JSONObject(intent.getDataString());
			if(json.has("MI")){
				msgId = json.getString("MI");
				Cursor cursor = null;
				try {
					// Column order matters: index 0 is sender, 1 type, 2 text, 3 gbn, 4 room id.
					// If no row matches, title and text stay empty but the dialog is still shown.
					cursor = db.rawQuery("select from_id, msg_type, msg_str, gbn, room_id from fdr_msg where msg_id=?", new String[]{msgId});
					if(cursor.moveToNext()){
						roomId = cursor.getString(4);
						ChatManager.MsgObj msg = new ChatManager.MsgObj(msgId, roomId, cursor.getInt(3));
						msg.msgType = cursor.getString(1);
						msg.msgStr = cursor.getString(2);
						
						log(".showDialog : msgid=" + msgId + ", roomId=" + roomId + ", msgType=" + msg.msgType);
						
						FdrFriend fdr = new FdrFriend(cursor.getString(0));
						fdr.load(db);
						
						dialogTitle = fdr.name;
						dialogText = ChatManager.getNotiText(fdr.name, msg, msgPreview);
					}
					cursor.close();
				} finally {
					FdrUtil.closeDb(cursor);
				}
				dialog.setOnCancelListener(cancelListener);
			} else{
				// The raw JSON is kept in the field msg so that work() can read "GI" or "FI"
				// later. roomId and msgId stay null in this branch.
				msg = intent.getDataString();
				JSONObject data = new JSONObject(msg);
				FdrFriend fdr = new FdrFriend(data.getString("FI"));
				fdr.load(db);
				
				ChatManager.MsgObj msg = new ChatManager.MsgObj("", "", 2);
				msg.msgType = data.getString("MT");
				msg.msgStr = data.getString("MS");
				
				log(".showDialog :  msg=" + msg);
				
				dialogTitle = FdrUtil.getString(R.string.Miritor)+ " - " + fdr.name;
				dialogText = ChatManager.getNotiText(fdr.name, msg, msgPreview);
				dialog.setMessage(data.getString("MS"));
				dialog.setOnCancelListener(cancelListener);
			}
			
			dialog.setTitle(dialogTitle);
			dialog.setMessage(dialogText);
			// FdrDialog takes a click listener here; when it fires, work chooses between opening
			// the room and the payload path.
			dialog.setOnShowListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					work();
				}
			});
			
			if(ringMode){
				try{
					// The MediaPlayer is reused for every push this instance shows, so reset
					// returns it to the idle state that setDataSource requires. A sound failure is
					// only logged and does not stop the dialog.
					mp.reset();
					mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mp.setDataSource(this, ringtoneUri);
					
					mp.prepare();
					mp.seekTo(0);		
					mp.start();
				}catch(Exception ex){
					log(".showDialog : ex=" + ex);
				}
			}	
			// Repeat index -1 plays the vibration pattern once without looping.
			if(vibrateMode){	vibrator.vibrate(FdrConst.VIBRATE_PATTERN, -1);	}
			dialog.show();
			// Only the first show after onCreate wakes the screen; blnCreate is cleared first
			// because wakeupWindow does nothing while it is true.
			if(PushPopup.blnCreate){
				PushPopup.blnCreate = false;
				PushPopup.wakeupWindow();
			}
	    	FdrApplication.finishFlag = false;
			ChatManager.updateMsgNewCount(context);
		}
	}
		
	@Override
	public void onNewIntent(Intent intent){
		log(".onNewIntent");
		// The new intent replaces the stored one so showDialog parses the newer push.
		this.intent = intent;
		try {
			SQLiteDatabase wDb = FdrApplication.getWritableDatabase();
			showDialog(wDb);
		} catch (Exception ex) {
			log(".onNewIntent : ERROR=" + ex.toString());
		}
	}
	 
	public void onResume() {
		super.onResume();
		log(".onResume");
	}
	
	public void onPause() {
		super.onPause();
		log(".onPause");
	}
	
	/**
	 * Keyguard and wake lock are restored before the activity finishes, on every finish path
	 * including work.
	 */
	public void finish(){
		log(".finish");
		reenableGuard();
		super.finish();
	}
		
	public void onStop() {
		super.onStop();
		log(".onStop");
		try {
			// Pauses only a player that has loaded a sound and is still playing; onDestroy
			// releases it.
			if(mp != null && mp.getDuration() > 0 && mp.isPlaying()){
				mp.pause();
			}
		}catch(Exception ex) {
			log(".onStop : " + ex);				
		}
	}
	
	public void onDestroy() {
		super.onDestroy();	
		log(".onDestroy");
		try {
			if(mp != null){
				mp.release();
			}
		}catch(Exception ex) {
			log(".onDestroy : " + ex);				
		}	
		FdrApplication.msgPopupFlag = false;
		activity = null;
		if(dialog != null){
			dialog.dismiss();
		}	
    	// When no activities are counted, finishFlag set by the cancel path is cleared again.
    	if(FdrApplication.activityCount.get() < 1){
			FdrApplication.finishFlag = false;
		}
	}

	/**
	 * Runs when the dialog is cancelled. Without a message id (the payload branch) it calls
	 * ChatManager.request4021; with one it detaches the room's receiver and hands the message to
	 * ChatManager.toNotification. Either way it sets finishFlag and leaves through onBackPressed.
	 */
	View.OnClickListener cancelListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			log(".cancelListener.onClick : msgId=" + msgId);
			FdrApplication.msgPopupFlag = false;
			FdrApplication.finishFlag = true;
			if(FdrUtil.isNullOrEmpty(msgId)){
				ChatManager.request4021();
			}else {
				try{
					SQLiteDatabase wDb = FdrApplication.getReadableDatabase();
					FdrApplication.msgPopupFlag = false;
					ChatManager.removeMsgReceiver(roomId);
					ChatManager.toNotification(roomId, msgId, wDb);					
				}catch(Exception e) {
					log(".onCreate : ERROR=" + e.toString());
				}
			}
			onBackPressed();
		}
	};
	
	void work() {
		// A room id exists only when the "MI" branch found the message. It is passed as the data
		// of the Message3Activity intent, and FLAG_CANCEL_CURRENT replaces any earlier pending
		// intent with request code 0.
		if(!FdrUtil.isNullOrEmpty(roomId)){
			try {
				log(".work : roomId=" + roomId);				
				Intent msgIntent = new Intent(context, Message3Activity.class);
				msgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				msgIntent.setData(Uri.parse(roomId));
				PendingIntent pi = PendingIntent.getActivity(context, 0, msgIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				pi.send();
				this.finish();
			} catch (Exception e) {
				log(".work : " + e.toString());
			}
		} else {
			try {
				// Otherwise msg holds the raw payload: "GI" takes precedence over "FI" as the id
				// stored in ChatManager.c2dmId before request4021 is called. A parse error is
				// swallowed and the popup stays open.
				JSONObject json = new JSONObject(msg);
				log(".work : json=" + json);
				if(json.has("GI")){
					ChatManager.c2dmId = json.getString("GI");
				}else if(json.has("FI")){
					ChatManager.c2dmId = json.getString("FI");
				}
				this.finish();
				ChatManager.request4021();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Lazily creates the power and keyguard services and the keyguard lock, all static. The
	 * keyguard is disabled when input is restricted or keyLock still says it is enabled. The wake
	 * lock turns the screen on and is acquired with a 10000 ms timeout, so it ends by itself if
	 * finish never runs.
	 */
	public static void wakeupWindow() {
		FdrUtil.log("fdr_s", "C2dmAlert.wakeupWindow : blnCreate=" +PushPopup.blnCreate +", finishFlag=" + FdrApplication.finishFlag + ", msgPopupFlag=" + FdrApplication.msgPopupFlag);
		
		if(!PushPopup.blnCreate){
			if(pm == null) {
				pm = (PowerManager)FdrManager.getAppContext().getSystemService(Context.POWER_SERVICE);
			}
			
			if(km == null) {
				km = (KeyguardManager)FdrManager.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
			}
			
			if(kl == null) {
				kl = km.newKeyguardLock("INFO");
			}
			
			if(km.inKeyguardRestrictedInputMode() || keyLock) {
				kl.disableKeyguard();
				keyLock = false;
			}
			
			if(wakelock == null) {
				wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, wakelockTag);
			}
			
			wakelock.acquire(10000);
		}
	}
	
	/**
	 * Undoes wakeupWindow. The wake lock is dropped after release so the next wakeupWindow builds
	 * a fresh one.
	 */
	void reenableGuard() {
		if(!keyLock) {
			kl.reenableKeyguard();
			keyLock = true;
		}
		if(wakelock != null) {
			if(wakelock.isHeld()) {
				wakelock.release();
			}
			wakelock = null;
		}
	}
	
	void log(String message){
		FdrUtil.log("PushPopup" + message);
	}
	
	/**
	 * Static reference to the showing popup; onCreate sets it and onDestroy clears it.
	 */
	public static Activity activity;
}
