/*
 * Lists the user's chatrooms and lets them open one, start a new one, or remove one or several.
 * onResume calls validateView to count rows in fdr_chatroom and switch between the empty and
 * non-empty layouts, then loads or reloads the list through an AsyncTask cursor query that
 * ChatroomListAdapter binds row by row. Tapping a row starts Message3Activity with the room id as
 * the intent data. The options menu turns on a selection mode whose state (checkboxEnabled,
 * checkedRoom) is shared with the adapter's bindView and the submit and cancel buttons; the
 * context menu deletes a single room.
 */
package com.miritor.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.AFdrCursorListAdapter;
import com.miritor.cmn.FdrDbHelper;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.ImageHelper2;
import com.miritor.message.etc.ChatManager;
import com.miritor.message.etc.Chatroom;

import java.util.ArrayList;

public class Message1Activity extends AFdrActivity
{
	/**
	 * Set true in onResume and hideCheckBoxes, and false in onPause and showCheckBoxes, so it is
	 * true only while this screen is resumed and not in selection mode.
	 */
	public static boolean reloadable = false;

	/**
	 * Sizes in dip: ICON_WIDTH is converted to pixels for FdrUtil.encodeMsg, and THUMB_SIZE is
	 * passed to every thumbnail helper in bindView.
	 */
	final double ICON_WIDTH = 21.31;
	final double THUMB_SIZE = 39.6;

	Context context;
	FdrDbHelper dbHelper;
	ImageHelper imgHelper;
	TextView txtTitle;

	/**
	 * While true, row taps are ignored and bindView shows each row's checkbox.
	 */
	boolean checkboxEnabled = false;
	/**
	 * Room ids toggled by row checkbox clicks; bindView checks contains() to restore the checked
	 * state on recycled rows, and showCheckBoxes replaces the list so earlier picks are dropped.
	 */
	ArrayList<String> checkedRoom = new ArrayList<String>();
	LinearLayout layButtons;
	Button btnSubmit;
	Button btnCancel;

	ViewGroup layNotExist;
	ViewGroup layExist;
	ListView mListView;
	ChatroomListAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.message1);
		this.context = this;
		this.dbHelper = FdrDbHelper.create(this);
		this.imgHelper = new ImageHelper(this);

		this.layButtons = (LinearLayout)findViewById(R.id.layButtons);
		this.btnSubmit = (Button)findViewById(R.id.btnSubmit);
		this.btnCancel = (Button)findViewById(R.id.btnCancel);
		this.layNotExist = (ViewGroup)findViewById(R.id.layNotExist);
		this.layExist = (ViewGroup)findViewById(R.id.layExist);
		this.mListView = (ListView)findViewById(R.id.lstChatrooms);
		this.mListView.setOnItemClickListener(chatroom_click);
		// The selection the delete action uses is kept in checkedRoom by the checkbox listeners,
		// not read from the ListView's checked positions.
		this.mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		this.btnCancel.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					hideCheckBoxes(false);
				}
			}
		);

		this.btnSubmit.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showProgressPopup();

					SQLiteDatabase wDb = null;
					try
					{
						wDb = getWritableDatabase();
						// All deletes share one transaction: setTransactionSuccessful is reached
						// only if no SQLiteException escapes the loop, so one failure rolls back
						// every selected room at endTransaction.
						wDb.beginTransaction();

						for (int i=0; i<checkedRoom.size(); i++)
						{
							new Chatroom(checkedRoom.get(i)).delete(wDb);
						}

						wDb.setTransactionSuccessful();
					}
					catch (SQLiteException sqlite)
					{
						FdrUtil.log(sqlite);
					}
					finally
					{
						// endTransaction commits or rolls back; the new-message count is then
						// refreshed whatever the outcome.
						if (wDb != null) { try { wDb.endTransaction(); } catch (Exception ex) { FdrUtil.log(ex); } }
						ChatManager.updateMsgNewCount(context);
					}

					// true makes hideCheckBoxes re-run validateView and reload the list, so
					// deleted rooms disappear and the empty layout shows if none remain.
					hideCheckBoxes(true);
				}
			}
		);

		ChatManager.request4021();
	}

	final AdapterView.OnItemClickListener chatroom_click =
		new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				log(".mListView.onItemClick(): position="+position+", id="+id);
				// In selection mode a tap must not open a room, so nothing happens.
				if (!checkboxEnabled)
				{
					Cursor cursor = (Cursor)parent.getItemAtPosition(position);
					// Column 1 is room_id (column 0 is the same value aliased as _id for the
					// cursor adapter), hence the column-count guard.
					if (cursor != null && cursor.getColumnCount() > 1)
					{
						String roomId = cursor.getString(1);

						enterRoom(roomId);
					}
					else
					{
						toast("List cursor was disconnected.");
					}
				}
			}
		};

	public void enterRoom(String roomId)
	{
		Intent intent = new Intent(this.getThis(), Message3Activity.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing Message3Activity instance in the task is
		// brought forward and given the new intent instead of a second one being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse(roomId));
		startActivity(intent);
	}

	public void mOnClick(View v)
	{
		// Only btnSelectFriend is handled; it opens the same Message2Activity as the mnuAddChater
		// menu item.
		switch (v.getId())
		{
			case R.id.btnSelectFriend:
				Intent intent = new Intent(this.getThis(), Message2Activity.class);
				startActivity(intent);
				break;
		}
	}


	///////////////////////////////////////////////////////////////////////////////
	// Activity Override Methods
	///////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onResume()
	{
		super.onResume();
		// validateView must run first because it sets existChatroom. On the first resume with
		// rooms, the adapter is null, so the list is loaded and the context menu registered once;
		// later resumes only ask the adapter to reload.
		validateView();
		if (existChatroom)
		{
			if (mListAdapter != null)
			{
				mListAdapter.reload();
			}
			else
			{
				loadChatroomList();
				registerForContextMenu(this.mListView);
			}
		}
		reloadable = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		reloadable = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ChatManager.updateMsgNewCount(actContext);
	}

	@Override
	protected void onDestroy()
	{
		// The adapter's cursor is released before the helper closes; any exception is swallowed so
		// dbHelper.close() still runs.
		if (mListAdapter != null)
		{
			try { mListAdapter.releaseCursor(); } catch (Exception e) {}
		}
		if (dbHelper != null)
		{
			dbHelper.close();
		}
		super.onDestroy();
	}


	///////////////////////////////////////////////////////////////////////////////
	// Basic Menu Methods
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.message1_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.mnuAddChater:
					Intent intent = new Intent(getThis(), Message2Activity.class);
					startActivity(intent);
					break;

				case R.id.mnuDeleteList:
					showCheckBoxes();
					break;

				default:
					break;
			}
			return false;
	}


	///////////////////////////////////////////////////////////////////////////////
	// Context Menu Methods
	///////////////////////////////////////////////////////////////////////////////

	final int CONTEXT_MENU_GROUP_ID = 111;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		log(".onCreateContextMenu");

		// Only rows of the chatroom list get a menu, titled with the row's displayed name.
		if (v.getId() == mListView.getId())
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

			TextView title = (TextView)info.targetView.findViewById(R.id.txtNamePart);
			menu.setHeaderTitle(title.getText());
			// A single item in group 111; onContextItemSelected matches on that group id.
			menu.add(CONTEXT_MENU_GROUP_ID, 0, 0, FdrUtil.getString(R.string.MESSAGES_ACTION_EXIT_ROOM));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		if (item.getGroupId() == CONTEXT_MENU_GROUP_ID)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			CheckBox chkSelect = (CheckBox)info.targetView.findViewById(R.id.chkSelect);
			// bindView tags every row checkbox with its room id, so the id is readable even while
			// checkboxes are hidden.
			String roomId = chkSelect.getTag().toString();

			showProgressPopup();
			// This single delete runs on the UI thread without an explicit transaction.
			new Chatroom(roomId).delete(getWritableDatabase());
			dismissProgressPopup();

			closeContextMenu();
			ChatManager.updateMsgNewCount(context);
			// Recounts rooms first so deleting the last one swaps in the empty layout; the list is
			// then re-queried.
			validateView();
			loadChatroomList();
			result = true;
		}

		return result;
	}


	///////////////////////////////////////////////////////////////////////////////
	// Screen Display Logic Methods
	///////////////////////////////////////////////////////////////////////////////

	boolean existChatroom;

	private void validateView()
	{
		this.existChatroom = isExistChatroom();
		if (this.existChatroom)
		{
			FdrUtil.switchVisibility(this.layExist, true);
			FdrUtil.switchVisibility(this.layNotExist, false);
		}
		else
		{
			FdrUtil.switchVisibility(this.layNotExist, true);
			FdrUtil.switchVisibility(this.layExist, false);
		}
	}

	private boolean isExistChatroom()
	{
		log(".isExistChatroom");

		// Stays -1 if the query throws or returns no row, so any failure reads as "no chatrooms".
		int cnt = -1;
		try
		{
			SQLiteDatabase rDb = this.getReadableDatabase();
			String query = "select count(*) from fdr_chatroom";
			Cursor cursor = rDb.rawQuery(query, null);

			if (cursor.moveToNext())
			{
				cnt = cursor.getInt(0);
			}
			cursor.close();
		}
		catch (Exception ex)
		{
			log(".isExistChatroom : ex="+ex);
		}

		log(".isExistChatroom : cnt="+cnt);
		return cnt > 0;
	}

	void loadChatroomList()
	{
		log(".loadChatroomList");
		// The query runs in doInBackground off the UI thread; params are the readable database,
		// the SQL and null arguments. The progress popup spans pre- and post-execute.
		new AsyncTask<Object, Void, Cursor>()
		{
			SQLiteDatabase rDb;

			protected void onPreExecute()
			{
				showProgressPopup();
			}

			protected Cursor doInBackground(Object... params)
			{
				rDb = (SQLiteDatabase)params[0];
				String query = (String)params[1];
				String[] args = (String[])params[2];

				return rDb.rawQuery(query, args);
			}

			protected void onPostExecute(Cursor result)
			{
				dismissProgressPopup();
				// The first load builds the adapter, also handing it the same query and database;
				// later loads just swap in the new cursor.
				if (mListAdapter == null)
				{
					mListAdapter = new ChatroomListAdapter(getThis(),
						result,
						R.layout.message_chatroom,
						"select c.room_id  _id, c.room_id, members, new_count"+
								" from fdr_chatroom c"+
								", (select room_id, sum(is_new) as new_count, max(occur_time) as update_time from fdr_msg group by room_id)"+
								" m where c.room_id = m.room_id order by update_time desc",
						rDb);
					mListView.setAdapter(mListAdapter);
				}
				else
				{
					mListAdapter.changeCursor(result);
				}
			}
		}.execute(
			this.getReadableDatabase(),
			"select c.room_id  _id, c.room_id, members, new_count"+
					" from fdr_chatroom c"+
					", (select room_id, sum(is_new) as new_count, max(occur_time) as update_time from fdr_msg group by room_id)"+
					" m where c.room_id = m.room_id order by update_time desc",
			null);
	}


	///////////////////////////////////////////////////////////////////////////////
	// Multi Selection Methods
	///////////////////////////////////////////////////////////////////////////////

	void showCheckBoxes()
	{
		reloadable = false;
		this.checkboxEnabled = true;
		// A fresh list means selections from an earlier selection session never carry over.
		this.checkedRoom = new ArrayList<String>();

		if (this.layButtons != null)
		{
			this.layButtons.setVisibility(View.VISIBLE);
		}

		if (this.mListAdapter != null)
		{
			// Rebinds visible rows so bindView shows their checkboxes.
			this.mListAdapter.notifyDataSetChanged();
		}
	}

	void hideCheckBoxes(boolean reload)
	{
		this.checkboxEnabled = false;
		if (this.layButtons != null)
		{
			this.layButtons.setVisibility(View.GONE);
		}

		if (this.mListAdapter != null)
		{
			this.mListAdapter.notifyDataSetChanged();
		}

		if (reload)
		{
			validateView();
			loadChatroomList();
		}
		reloadable = true;
	}


	///////////////////////////////////////////////////////////////////////////////
	// ListView Cursor Adaper Class
	///////////////////////////////////////////////////////////////////////////////

	class ChatroomListAdapter extends AFdrCursorListAdapter
	{
		public ChatroomListAdapter(Context context, Cursor c, int layoutId, String query, SQLiteDatabase db)
		{
			super(context, c, layoutId, query, null, db);
		}

		/**
		 * Inflates a row and caches its child views in a MsgViewHolder tag so bindView skips
		 * repeated findViewById calls.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = null;
			MsgViewHolder viewHolder = null;

			view = inflater.inflate(layoutId, parent, false);

			viewHolder = new MsgViewHolder();
			viewHolder.imgPhoto = (ImageView)view.findViewById(R.id.imgPhoto);
			viewHolder.txtNamePart = (TextView)view.findViewById(R.id.txtNamePart);
			viewHolder.txtLastMsg = (TextView)view.findViewById(R.id.txtLastMsg);
			viewHolder.txtLastTime = (TextView)view.findViewById(R.id.txtLastTime);
			viewHolder.txtUnreadCnt = (TextView)view.findViewById(R.id.txtUnreadCnt);
			viewHolder.chkSelect = (CheckBox)view.findViewById(R.id.chkSelect);

			view.setTag(viewHolder);

			return view;
		}

		public void bindView(View view, Context context, Cursor cursor)
		{
			// Column indexes follow the list query: 1 room_id, 2 members, 3 new_count.
			String roomId = cursor.getString(1);
			String members = cursor.getString(2);
			int unreadCnt = cursor.getInt(3);

			SQLiteDatabase db2 = dbHelper.getReadableDatabase();
			Chatroom chatroom = new Chatroom(roomId);
			chatroom.parseMembers(members);
			// Each bind builds a Chatroom from the members column and loads it from the database
			// to get the member list and group flag.
			chatroom.load(db2);

			String namePart = null;
			String lastMsg = null;
			long lastTime = 0;

			Bitmap thumb = null;
			FdrFriend friendForThumb = null;

			int size = chatroom.members.size();
			if (chatroom.hasGroup)
			{
				thumb = imgHelper.getThumb(R.drawable.img_default_group, THUMB_SIZE);
				StringBuilder sb = new StringBuilder();
				if (size > 0)
				{
					for (int i=0; i<size; i++)
					{
						// At most two names are listed before the count. For members A, B, C: i=0
						// gives "A", i=1 gives "A, B", and i=2 appends " (4)", size plus one, then
						// stops.
						if (i > 1)
						{
							sb.append(" (").append(size+1).append(")");
							break;
						}

						FdrFriend friend = chatroom.members.get(i);
						if (sb.length() > 0) { sb.append(", "); }
						sb.append(friend.name);
					}
				}
				else
				{
					// Placeholder text shown for a group room whose member list is empty.
					sb.append("대화상대 없음");
				}
				namePart = sb.toString();
			}
			else
			{
				// A non-group room is named only when it has exactly one member; otherwise
				// namePart stays null and the default thumbnail is used.
				if (size == 1)
				{
					FdrFriend friend = chatroom.members.get(0);
					if (friend != null)
					{
						friendForThumb = friend;
						namePart = friend.name;
					}
				}
			}

			Cursor c = null;
			try
			{
				// Fetches only the newest message of the room. If there is none, lastMsg stays
				// null and lastTime stays 0.
				String query = "select msg_type, msg_str, occur_time from fdr_msg where room_id = ? order by occur_time desc limit 1";
				String[] args = FdrUtil.formatQueryArg(roomId);
				c = db2.rawQuery(query, args);
				if (c.moveToNext())
				{
					String msgType = c.getString(0);
					String msgStr = c.getString(1);
					long occurTime = c.getLong(2);

					if ("M".equals(msgType))
					{
						lastMsg = msgStr;
					}
					else if ("P".equals(msgType))
					{
						lastMsg = "Photo";
					}
					else if ("V".equals(msgType))
					{
						lastMsg = "Video";
					}
					else if ("I".equals(msgType))
					{
						lastMsg = "Voice";
					}
					else if ("G".equals(msgType))
					{
						lastMsg = "Group";
					}
					else
					{
						lastMsg = "";
					}

					lastTime = occurTime;
				}
			}
			finally
			{
				// Runs in finally so the query cursor is handed back even when the query throws.
				FdrUtil.closeDb(c);
			}

			MsgViewHolder viewHolder = (MsgViewHolder)view.getTag();

			if (thumb != null)
			{
				viewHolder.imgPhoto.setImageBitmap(thumb);
			}
			else
			{
				// The default image is set before the async load starts, so a recycled row never
				// keeps the previous room's picture.
				viewHolder.imgPhoto.setImageBitmap(ImageHelper2.getDefaultThumb(THUMB_SIZE));
				if (friendForThumb != null)
				{
					friendForThumb.setThumbAsync(viewHolder.imgPhoto, THUMB_SIZE);
				}
			}

			viewHolder.txtNamePart.setText(namePart);
			viewHolder.txtLastMsg.setText(FdrUtil.encodeMsg(lastMsg, imgHelper.convDip2Pixcel(ICON_WIDTH)));
			viewHolder.txtLastTime.setText(FdrUtil.formatDisplayTime(context, lastTime));

			viewHolder.chkSelect.setTag(roomId);
			// Rows are recycled, so the checked state is re-derived from checkedRoom on every
			// bind.
			viewHolder.chkSelect.setChecked(checkedRoom.contains(roomId));
			if (unreadCnt > 0)
			{
				viewHolder.txtUnreadCnt.setText(String.valueOf(unreadCnt));
			}
			// The badge is hidden when the count is zero; its text is set only when positive.
			FdrUtil.switchVisibility(viewHolder.txtUnreadCnt, unreadCnt > 0);

			if (checkboxEnabled)
			{
				viewHolder.chkSelect.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.chkSelect.setVisibility(View.GONE);
			}

			// A new listener is attached on each bind; it reads the room id from the view's tag,
			// toggling it in or out of checkedRoom, so it always matches the row currently shown.
			viewHolder.chkSelect.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (!checkedRoom.contains(v.getTag().toString()))
						{
							checkedRoom.add(v.getTag().toString());
						}
						else
						{
							checkedRoom.remove(v.getTag().toString());
						}
					}
				}
			);
		}
	}

	/**
	 * Holds one row's child views, created in newView and read back through the view tag in
	 * bindView.
	 */
	class MsgViewHolder
	{
		ImageView imgPhoto;
		TextView txtNamePart;
		TextView txtLastMsg;
		TextView txtLastTime;
		TextView txtUnreadCnt;
		CheckBox chkSelect;
	}
}
