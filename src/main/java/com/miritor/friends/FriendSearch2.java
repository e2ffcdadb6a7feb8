/*
 * Looks up a user by the typed id, first in the local fdr_friends table and then on the server,
 * shows what it found and can add a person found on the server. A local hit returns at once with
 * an "exists" message; otherwise the result panel is hidden while the server is asked and shown
 * again only when a usable answer arrives. The search's onPostExecute stores the server
 * FriendInfor as the add button's tag, and the add click reads that tag back. A successful add
 * closes the activity.
 */
package com.miritor.friends;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.friends.etc.ContactsManager.FriendInfor;

public class FriendSearch2 extends AFdrActivity{
	Context context;

	Button add_friend;
	TextView fdr_name;
	TextView fdr_today;
	ImageView fdr_thumb;
	EditText user_id;
	
	TextView txtAlreadyFriend;
	TextView txtMessage;
	LinearLayout layResult;
	RelativeLayout layFound;
	InputFilter[] in_filters = new InputFilter[1];
	ImageHelper imgHelper;
	

	@Override
	public void onCreate(Bundle inst){
		super.onCreate(inst);
		setContentView(R.layout.friend_search2);
		this.context = this;
		
		imgHelper = new ImageHelper(this);
		
		user_id         = (EditText) findViewById(R.id.friend_search_id);
		Button search_friend = (Button)findViewById(R.id.friend_search_btn);
		fdr_thumb = (ImageView) findViewById(R.id.friend_search_fdr_thumb);
		fdr_name  = (TextView)  findViewById(R.id.friend_search_fdr_name);
		fdr_today = (TextView)  findViewById(R.id.friend_search_fdr_today);
		layResult    = (LinearLayout) findViewById(R.id.friend_search_result);
		layFound    = (RelativeLayout) findViewById(R.id.friend_search_result1);
		txtAlreadyFriend = (TextView)findViewById(R.id.friend_search_result2);
		txtMessage = (TextView)findViewById(R.id.friend_search_result3);
		add_friend      = (Button)   findViewById(R.id.friend_search_add);
		
		// The id field accepts at most 20 characters.
		in_filters[0] = new InputFilter.LengthFilter(20);
		user_id.setFilters(in_filters);

		// The result panel stays hidden until a search produces something to show.
		layResult.setVisibility(View.GONE);
		
		search_friend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View fv) {
				final String userId = user_id.getText().toString().trim();
				
				new AsyncTask<Object, Integer, FdrFriendAndMsg>() {
					@Override
					protected void onPreExecute() {
						startLongTermTask(fv);
					}
					
					@Override
					protected FdrFriendAndMsg doInBackground(Object... params) {
						String userId = (String) params[0];
						if (FdrUtil.isNullOrEmpty(userId)) {
							// A null result leaves the screen as it was; onPostExecute only ends
							// the busy state.
							return null;
						}
						{	// 로컬 친구목록에서 검사
							FdrFriend friend = null;
							Cursor cursor = null;
							try {
								SQLiteDatabase db = getReadableDatabase();
								String[] array = { userId };
								cursor = db.rawQuery("select * from fdr_friends where fdr_id = ?", array);
								// Only the first matching row is used.
								if (cursor.moveToNext()) {
									friend = FdrFriend.fromCursor(cursor);
								}
								cursor.close();
								if (friend != null) {
									// A local hit carries a message and no server record, so
									// showResult hides the add button and shows txtAlreadyFriend instead.
									return new FdrFriendAndMsg(friend, FdrUtil.getString(R.string.ID_SEARCH_RESULT_EXIST));
								}
							} catch (Exception e) {
								// A failed local query is only logged, and the search goes on to
								// the server.
								FdrUtil.log(e);
							}
							finally {
								FdrUtil.closeDb(cursor);
							}
						}
						
						// publishProgress hands the visibility to onProgressUpdate, which applies
						// it on the main thread, so the panel is hidden while the request runs.
						publishProgress(View.GONE);
						
						FriendInfor friendInfo = ContactsManager.getFriendInfoFromServerByUserId(userId);
						// A null answer or SES_TIMEOUT shows the network message. Any other answer
						// without an FI value shows "not found", even if it carries an error code.
						if ((friendInfo != null) && (friendInfo.getError() != Errors.SES_TIMEOUT)) {
							publishProgress(View.VISIBLE);
							
							String id = friendInfo.get("FI");
							if (!FdrUtil.isNullOrEmpty(id)) {
								FdrFriend friend = new FdrFriend(id);
								friend.name = friendInfo.get("NM");
								friend.today = friendInfo.get("TD");
								friend.photoPath = friendInfo.get("PP");
								friend.thumbPath = friendInfo.get("TP");
								// A null message tells showResult to show the add button, and the
								// FriendInfor is kept for the add step.
								return new FdrFriendAndMsg(friend, friendInfo, null);
							} else {
								FdrUtil.log("fail-2: " + friendInfo);
								return new FdrFriendAndMsg(null, getResources().getString(R.string.ID_SEARCH_RESULT_NOT_FOUND));
							}
						} else {
							FdrUtil.log("fail-1: " + friendInfo);
							return new FdrFriendAndMsg(null, getResources().getString(R.string.NETWORK_MSG_UNSTABLE));
						}
					}
					
					@Override
					protected void onProgressUpdate(Integer... values) {
						if (values.length > 0) {
							layResult.setVisibility(values[0]);
						}
					}
					
					@Override
					protected void onPostExecute(FdrFriendAndMsg result) {
						endLongTermTask(fv);
						if (result != null) {
							// Only server results set the tag, so a local hit leaves the tag from
							// an earlier search; the add button is hidden in that case.
							if (result.friendInfo != null) {
								add_friend.setTag(result.friendInfo);
							}
							showResult(result.friend, result.msg);
						}
					}
				}.execute(userId);
			}
		});
		
		add_friend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View fv) {
				final FriendInfor fi;
				// Without a tag, no server result exists yet and the click does nothing.
				if ((fi = (FriendInfor) fv.getTag()) == null) return;
				
				new AsyncTask<Object, Void, Integer>() {
					@Override
					protected void onPreExecute() {
						startLongTermTask(fv);
					}
					
					@Override
					protected Integer doInBackground(Object... params) {
						FriendInfor friendInfo = (FriendInfor) params[0];
						if (friendInfo == null) {
							return Errors.SES_TIMEOUT;
						}
						// The lookup's stored error code is checked again; a nonzero code skips
						// addFriend and is returned unchanged.
						int ret = friendInfo.getError();
						if (ret == 0) {
							SQLiteDatabase db = getWritableDatabase();
							ret = ContactsManager.addFriend(fi, db);
						}
						return ret;
					}
					
					@Override
					protected void onPostExecute(Integer result) {
						endLongTermTask(fv);
						// Example: 0 closes the screen, SES_TIMEOUT shows the timeout toast, and a
						// code such as 5 shows "ECODE=5".
						if (result == 0) {
							finish();
						} else if (result == Errors.SES_TIMEOUT) {
							FdrUtil.toastTimeout(actContext);
						} else {
							FdrUtil.toast(actContext, "ECODE=" + result);
						}
					}
				}.execute(fi);
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Handles three cases: with no friend, only txtMessage shows msg. With a friend and a null
	 * msg, the details and the add button show. With a friend and a msg, the details and
	 * txtAlreadyFriend show, and msg itself is not displayed.
	 */
	void showResult(FdrFriend friend, String msg) {
		layResult.setVisibility(View.VISIBLE);
		if (friend == null) {
			layFound.setVisibility(View.GONE);
			add_friend.setVisibility(View.GONE);
			txtAlreadyFriend.setVisibility(View.GONE);
			txtMessage.setVisibility(View.VISIBLE);
			txtMessage.setText(msg);
		} else {
			layFound.setVisibility(View.VISIBLE);
			txtMessage.setVisibility(View.GONE);
			if (!FdrUtil.isNullOrEmpty(friend.thumbPath)) {
				imgHelper.setThumbBitmapAsync(fdr_thumb, friend.fdrId, friend.thumbPath, 46.2);
			} else {
				// The image is cleared so a thumbnail from an earlier search does not remain.
				fdr_thumb.setImageDrawable(null);
			}
			fdr_name.setText(friend.name);
			fdr_today.setText(friend.today);
			if (msg == null) {
				add_friend.setVisibility(View.VISIBLE);
				txtAlreadyFriend.setVisibility(View.GONE);
			} else {
				add_friend.setVisibility(View.GONE);
				txtAlreadyFriend.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Carries a search result from the background thread to onPostExecute; the two-argument
	 * constructor leaves friendInfo null, which marks a result that cannot be added.
	 */
	static class FdrFriendAndMsg {
		FdrFriend friend;
		FriendInfor friendInfo;
		String msg;
		
		public FdrFriendAndMsg(FdrFriend f, FriendInfor fi, String m) {
			friend = f; friendInfo = fi; msg = m;
		}
		
		public FdrFriendAndMsg(FdrFriend fdr, String m) {
			friend = fdr; msg = m;
		}
	}
}
