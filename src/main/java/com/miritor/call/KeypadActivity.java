/*
 * Dial-pad screen that builds a phone number from key presses and places a call. Each key's tag
 * chooses the action: keys with other tags append their tag, E deletes, A opens the contacts
 * insert screen and C resolves the number in a background task, first against the local database
 * and then against the server. When the number resolves to an id, the call goes through
 * CallManager by that id. Otherwise the user is offered an ordinary telephone call or told the
 * network is unstable.
 */
package com.miritor.call;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Errors;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.SafeClass;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.obj.TextDrawable;

public class KeypadActivity extends AFdrActivity implements View.OnClickListener, View.OnLongClickListener {

	TextView txtNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.call_keypad);
		initView();
	}
	
	private void initView() {
		
		txtNumber = (TextView)findViewById(R.id.txtNumber);
		txtNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		InputFilter[] in_filters = { new InputFilter.LengthFilter(14) };
		txtNumber.setFilters(in_filters);
		
		// A number passed in by the starting intent is shown before any key is pressed.
		String callNumber = getIntent().getStringExtra(Extras.CALL_NUMBER);
		if (callNumber != null) {
			txtNumber.setText(callNumber);
		}
		
		// Sub-labels are indexed like the key ids btnKey0 to btnKey14, so btnKey3 gets DEF, and a
		// null entry leaves its key without a label. The array has 16 entries but the loop reads
		// only indexes 0 to 14.
		String[] text = { "+", " ", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", " ", "+", " ", null, null, null };
		
		Resources res = getResources(); 
		int orientation = getResources().getConfiguration().orientation;
		for (int i=0 ; i < 15 ; i++) {
			try {
				// A key whose lookup or Button cast throws is skipped by the empty catch, and the
				// loop goes on wiring the remaining keys.
				View key_btn = findViewById(res.getIdentifier("btnKey"+i, "id", "com.miritor"));
				key_btn.setOnClickListener(this);
				key_btn.setOnLongClickListener(this);
				
				if (text[i] != null) {
					// Landscape puts the label to the right of the key text; portrait puts it
					// beneath.
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						((Button)key_btn).setCompoundDrawables(null, null, new TextDrawable(text[i]), null);
					} else {
						((Button)key_btn).setCompoundDrawables(null, null, null, new TextDrawable(text[i]));
					}
				}
			} catch (Exception e) {}
		}

	}
	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The layout is inflated again so the key labels follow the new orientation. txtNumber
		// then refers to the new view, which gets the number typed so far.
		String number = txtNumber.getText().toString();
		setContentView(R.layout.call_keypad);
		initView();
		txtNumber.setText(number);
	}

	@Override
	public void onClick(View v) {

		// The tag set in the layout selects the action; a key without a tag does nothing.
		String val = (String)v.getTag();
		
		if (val == null) {
			return;
		}
		
		if ("A".equals(val)) {
			addFriend();
		} else if ("C".equals(val)) {
			String number = FdrUtil.onlyNumber(txtNumber.getText().toString());
			// An input that FdrUtil.onlyNumber reduces to nothing places no call.
			if (FdrUtil.isNullOrEmpty(number)) {
				return;
			}
			
			if ("0000".equals(number)) {
				number = null;
			}
			final View fv = v;
			// From onPreExecute to onPostExecute the call key stays disabled and the progress
			// dialog is shown, so the key cannot start a second lookup meanwhile.
			new AsyncTask<Object, Void, Integer>() {
				String number;
				@Override
				protected void onPreExecute() {
					startLongTermTask(fv);
				}
				@Override
				protected Integer doInBackground(Object... params) {
					// The number is kept in a field of the task so the paid-call dialog dials the
					// same number that was looked up.
					number = (String)params[0];
					SQLiteDatabase rDb = (SQLiteDatabase)params[1];

					// Return codes: 0 when a call was placed, Errors.NO_FDR_FRIEND when the server
					// answers without an FI id, the server's own error code, or 1 when the server
					// returns nothing or the database throws.
					try {
						String fdrId = ContactsManager.getFdrIdFromDbByNumber(number, rDb);
						if (fdrId != null) {
							CallManager.callByFdrId(fdrId);
							return 0;
						}

						// number でサーバーから friend info取得
						ContactsManager.FriendInfor friendInfo = ContactsManager.getFriendInfoFromServerByNumber(number);

						if (friendInfo != null) {
							// friend info がエラーでない場合
							int error = friendInfo.getError();
							if (error == 0) {

								// Friend Idを取得して、unknown friend登録してから電話いれる。
								String friendFdrId = friendInfo.get("FI");
								if (friendFdrId != null) {
									ContactsManager.insertUnknownFriend(friendInfo, rDb);
									CallManager.callByFdrId(friendFdrId);
									return 0;
								}
								// フォンドラ accountがない場合
								else {
									return Errors.NO_FDR_FRIEND;
								}
							}
							// friend info がエラーの場合
							else {
								return error;
							}
						}
					} catch (SQLiteException e) {
						FdrUtil.log(e);
					}

					return 1;
				}
				@Override
				protected void onPostExecute(Integer result) {

					endLongTermTask(fv);
					
					// A placed call clears the display. NO_FDR_FRIEND offers an ordinary telephone
					// call. Every other code, including 1, is logged and reported as an unstable
					// network.
					if (result == 0) {
						// 入力されたnumber削除
						txtNumber.setText("");
					} else if (result == Errors.NO_FDR_FRIEND) {
						// 有料電話
						new SafeClass.AlertDialogBuilder2(getThis())
						.setMessage(R.string.PHONE_MSG_PAID_CALL)
						.setPositiveButton(R.string.PHONE_BTN_PAID_CALL_OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								try {
									// If starting the call throws, the error is logged, a failure
									// toast is shown and the display keeps the number.
									startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number)));
									txtNumber.setText("");
									
								} catch (Exception e) {
									FdrUtil.log(e);
									toast(R.string.FAIL);
								}
							}
						})
						.setNegativeButton(R.string.Close, null)
						.show();
					} else {
						FdrUtil.log("KeypadActivity.onClick: result="+result);
						new SafeClass.AlertDialogBuilder2(getThis())
						.setMessage(R.string.NETWORK_MSG_UNSTABLE)
						.setNegativeButton(R.string.Close, null)
						.show();
					}
				}
			}.execute(number, getReadableDatabase());
		} 
		else if ("E".equals(val)) {
			String txt = txtNumber.getText().toString();
			int txtlen = txt.length();
			// Backspace removes the last displayed character; an empty display is left as it is.
			if (txtlen != 0) {
				txtNumber.setText(txt.substring(0, txtlen-1));
			}
		} else {
			// Any other tag is appended as text, so pressing a key tagged 5 after 03 gives 035.
			txtNumber.setText(txtNumber.getText()+val);
		}

	}
	
	@Override
	public boolean onLongClick(View v) {

		// Returning true consumes the long press; keys other than E and 0 return false and leave
		// the press unconsumed.
		boolean ret = true;

		String val = (String)v.getTag();
		if ("E".equals(val)) {
			txtNumber.setText("");
		} else if ("0".equals(val)) {
			// Holding 0 replaces the whole display with a plus sign rather than appending one, so
			// a typed 0312 becomes +.
			txtNumber.setText("+");
		} else {
			ret = false;
		}
		
		return ret;
	}	

	private void addFriend() {
		FdrUtil.log("addFriend");
		if (FdrUtil.isNullOrEmpty(txtNumber.getText().toString())) {
			toast(FdrUtil.getString(R.string.INPUT_NUMBER));
			return;
		}
		
		try {
			// Opens the system contact editor with the displayed text filled in as a mobile
			// number; a failure to start it is logged and shown as a toast.
			Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, txtNumber.getText());
			startActivity(intent);
		} catch (Exception e) {
			FdrUtil.log(e);
			toast(R.string.FAIL);
		}	
	}
}
