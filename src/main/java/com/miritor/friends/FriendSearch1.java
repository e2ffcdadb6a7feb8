/*
 * Shows the contacts that vw_fdr_contacts_list marks with flag 2, minus the signed-in user, as
 * rows with a thumbnail, name, today text and an add button, plus a button that opens
 * FriendSearch2. onCreate binds an empty adapter and then calls loadListAsync, which queries off
 * the main thread and hands the cursor to the adapter. Each add button finds its row through the
 * fdr_id that bindView stores in its tag, adds that friend on a background thread and reloads the
 * list on success. onDestroy releases the adapter's cursor.
 */
package com.miritor.friends;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.ImageHelper2;
import com.miritor.friends.etc.ContactsManager;

public class FriendSearch1 extends AFdrActivity {
	FriendCursorAdapter adapter;
	ListView list;
	Context context;
	private ImageHelper imgHelper;
	
	@Override
	public void onCreate(Bundle inst){
		super.onCreate(inst);
		setContentView(R.layout.friend_search1);
		this.context = this;
		
		imgHelper = new ImageHelper(context);
		// The adapter starts with no cursor, so the list is empty until loadListAsync delivers
		// one.
		adapter = new FriendCursorAdapter(context, null);
		
		list = (ListView) this.findViewById(R.id.lstFriends);
		list.setAdapter(adapter);
		
		Button search = (Button)findViewById(R.id.friend_search_id);
		search.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, FriendSearch2.class));
			}
		});
		// The list is already bound to the adapter here, so the cursor handed over later fills it
		// directly.
		loadListAsync();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume of this screen clears the application-wide unread-recommendation flag.
		if (FdrApplication.existUnreadRecommandFriends) {
			FdrApplication.existUnreadRecommandFriends = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			try {
				// changeCursor(null) closes the current cursor; any exception is swallowed so
				// destruction carries on.
				adapter.releaseCursor();
			} catch (Exception e) {}
		}
	}
	
	private void loadListAsync() {
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				// rowid is aliased to _id because CursorAdapter needs an _id column; the fdr_id
				// bind argument leaves the user's own entry out.
				String sql = "select *, rowid as _id from vw_fdr_contacts_list where flag=2 and fdr_id != ?";
				SQLiteDatabase db = getReadableDatabase();
				Cursor cursor = db.rawQuery(sql,
						FdrUtil.formatQueryArg(FdrManager.vars.userId));
				return cursor;
			}

			@Override
			protected void onPostExecute(Cursor result) {
				// After onDestroy the adapter is released, so the cursor is closed here instead.
				if (isDestroyed()) {
					result.close();
					return;
				}
				// changeCursor closes the previous cursor, so each reload after an add replaces it
				// without leaving it open.
				adapter.changeCursor(result);
			}
		}.execute();
	}
	
	class FriendCursorAdapter extends CursorAdapter {
		public FriendCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		public void releaseCursor() {
			try {
				this.changeCursor(null);
			} catch (Exception e) {
			}
		}

		// 새로운 뷰 객체를 만든다
		@Override
		public View newView(Context ctx, final Cursor cursor, ViewGroup parent) {
			// The click listener is attached once per created view and reads fdrId from the button
			// tag at click time, so a recycled view acts on whichever row it is currently bound
			// to.
			View cellView = getLayoutInflater().inflate(R.layout.friend_item3, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.photo = (ImageView)cellView.findViewById(R.id.imgPhoto);
			vh.name = (TextView)cellView.findViewById(R.id.txtName);
			vh.today = (TextView)cellView.findViewById(R.id.txtToday);
			vh.btnAdd = (Button)cellView.findViewById(R.id.btnAdd);
			vh.btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View fv) {
					final String fdrId = (String) fv.getTag();

					new AsyncTask<Object, Void, Boolean>() {
						@Override
						protected void onPreExecute() {
							// Paired with endLongTermTask in onPostExecute, both given the pressed
							// button.
							startLongTermTask(fv);
						}
						
						@Override
						protected Boolean doInBackground(Object... params) {
							String fdrId = (String) params[0];
							
							// A missing tag returns false, so the list is not reloaded.
							if (FdrUtil.isNullOrEmpty(fdrId)) {
								FdrUtil.logw("btnAdd: fdrId=" + fdrId);
								return false;
							}
							SQLiteDatabase wDb = getWritableDatabase();
							final int result = ContactsManager.addFriend(fdrId, wDb);
							// Only result 0 and NO_FDR_FRIEND count as success; for NO_FDR_FRIEND
							// the fdr_friends row is set to flag 3. Any other code returns false
							// with no message and no reload.
							if (result == 0) {
								return true;
							} else if (result == Errors.NO_FDR_FRIEND) {
								// already a friend: mark the existing row as friend
								FdrUtil.logw("FriendSearch1: onClick: result=" + result);
								String[] args = FdrUtil.formatQueryArg(fdrId);
								ContentValues cv = new ContentValues();
								cv.put("flag", 3);
								wDb.update("fdr_friends", cv, "fdr_id = ?", args);
								return true;
							}
							return false;
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							if (result) loadListAsync();
							endLongTermTask(fv);
						}
					}.execute(fdrId);
				}
			});
			cellView.setTag(vh);
			return cellView;
		}

		// 각각의 아이템들을 CursorAdapter에 연결해 준다
		@Override
		public void bindView(View cellView, Context ctx, Cursor cursor) {
			ViewHolder vh = (ViewHolder)cellView.getTag();
			// Column indexes are looked up by name on every bind.
			final String fdrId = cursor.getString(cursor.getColumnIndex("fdr_id"));
			final String thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
			final String name = cursor.getString(cursor.getColumnIndex("display_name"));
			final String today = cursor.getString(cursor.getColumnIndex("today"));
			
			if (!FdrUtil.isNullOrEmpty(thumbPath)) {
				imgHelper.setFdrThumbBitmapAsync(vh.photo, fdrId, thumbPath, 39.6);
			} else {
				vh.photo.setImageBitmap(ImageHelper2.getDefaultThumb(39.6));
			}
			vh.name.setText(name);
			vh.today.setText(today);
			// The tag is rewritten on every bind so a recycled button adds the row it now shows.
			vh.btnAdd.setTag(fdrId);
		}


		class ViewHolder {
			public ImageView photo;
			public TextView name;
			public TextView today;
			public Button btnAdd;
		}
	}
}
