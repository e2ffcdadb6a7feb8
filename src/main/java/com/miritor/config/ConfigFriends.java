/*
 * Friend settings menu that shows the time of the last contact sync, read from the config table.
 * It offers buttons to rebuild the friends database from contacts, open the blocked-friends list
 * and open the friend search screen. The inner ConfigRunnable writes config keys on whatever
 * thread runs it. For LastSyncTime it stores the current epoch milliseconds as decimal text, the
 * format that onCreate parses back.
 */
package com.miritor.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrUtil;
import com.miritor.friends.FriendSearch1;
import com.miritor.friends.etc.ContactsManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfigFriends extends AFdrActivity
{
	Context context;
	ProgressDialog progress;
	TextView sync_time;
	/**
	 * Shows year.month.day, an AM/PM marker, then 12-hour time, with month, day and hour not
	 * zero-padded.
	 */
	SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.M.d a h:mm");
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_friend_menu);
		// Kept so the anonymous click listeners can build intents with this activity as context.
		context = this;

		progress = new ProgressDialog(this);
		progress.setMessage("Loading");

		sync_time    = (TextView)findViewById(R.id.config_friend_synctime);
		Button sync_contact = (Button)findViewById(R.id.config_friend_refresh);
		TextView friends_blocked = (TextView)findViewById(R.id.config_friend_blocked);
		TextView friends_add = (TextView)findViewById(R.id.config_friend_add);
		
		sync_contact.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				syncContacts();
			}
		});
		friends_blocked.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, ConfigFriendsBlocked.class);
				startActivity(intent);
			}
		});
		friends_add.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) {
				startActivity(new Intent(context, FriendSearch1.class));
			}
		});
		
		try
		{
			SQLiteDatabase db = getReadableDatabase();
			
			// If the stored value is not a parsable number, null included, parseLong throws and
			// the catch below only logs it, leaving the label as the layout set it.
			sync_time.setText(sdf1.format(new Date(Long.parseLong(FdrConfig.getValue(db, FdrConfig.ConfigKey.LastSyncTime)))));
		}
		catch(Exception ex)
		{
			FdrUtil.log("ConfigAlert : " + ex.toString());
		}
	}
	
	private void syncContacts()
	{
		// The rebuild runs asynchronously, so this call does not refresh the sync time label shown
		// here.
		ContactsManager.rebuildFriendsDbAsync(true);
	}

	//////////////////////////////////////////////////////////////////
	// 백그라운드에서 Preference 수정
	
	class ConfigRunnable implements Runnable
	{
		FdrConfig.ConfigKey key;
		public ConfigRunnable(FdrConfig.ConfigKey key) { this.key = key; }
		
		@Override public void run() {
			// A null key writes nothing.
			if(key == null) return;
			SQLiteDatabase db = getWritableDatabase();
			if(key.equals(FdrConfig.ConfigKey.LastSyncTime)) {
				// Stored as epoch milliseconds in text form so that onCreate can read it back with
				// Long.parseLong.
				FdrConfig.setValue(db, key, new Date().getTime() + "");
			} else if(key.equals(FdrConfig.ConfigKey.FriendSuggestion)) {
				
			}
		}
	};
}
