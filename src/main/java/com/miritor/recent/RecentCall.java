/*
 * Builds the detail screen for a Recent row in onCreate. It lists all matching calls newest first,
 * taking the first number and contact id it meets, then finds the caller by contact id or, failing
 * that, by fdrId to show the name, status text and photo. The action rows appear only for what is
 * known: app actions when an fdrId came in, phone actions when a number was found. Every action
 * button shares one click handler that dispatches on the row id stored as its tag.
 */
package com.miritor.recent;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.call.CallManager;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrCall;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.ImageHelper2;
import com.miritor.cmn.SafeClass;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.friends.etc.FdrContactFriend;
import com.miritor.message.Message3Activity;

import java.util.ArrayList;

/**
 * Detail of one row of the Recent tab: the caller, that caller's calls, and FriendInfo's action
 * rows (free call and free message for an app user, call and text message for a number). The
 * calls are read from fdr_calllog_temp, the list RecentActivity shows.
 */
public class RecentCall extends AFdrActivity implements View.OnClickListener {
	/**
	 * Thumbnail size in dip.
	 */
	final double THUMB_SIZE = 46.2;
	/**
	 * Null when the chosen row is not an app user's call.
	 */
	String fdrId;
	/**
	 * The first non-null number met in newest-first order; null when no row has one.
	 */
	String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_call);

		fdrId = getIntent().getStringExtra(Extras.SELECTED_ONE_FDR_ID);
		CallManager.CalllogIdPair idPair = CallManager.CalllogIdPair.parseIdPair(getIntent().getStringExtra("call_id_pair_key"));
		SQLiteDatabase rDb = getReadableDatabase();
		LinearLayout list = (LinearLayout) findViewById(R.id.call_list);
		// 0 means no contact has been found yet; the loop keeps the first non-zero id.
		long contactId = 0;

		// The caller's calls: those of the same app user or of the chosen row's number. A null
		// fdrId is bound as "null", which matches no row.
		Cursor cursor = rDb.rawQuery("select * from fdr_calllog_temp where fdr_id = ? or number ="
				+ " (select number from fdr_calllog_temp where calllog_id = ? and fdr_calllog_id = ?) order by date desc",
				new String[] {String.valueOf(fdrId), String.valueOf(idPair.calllogId()), String.valueOf(idPair.fdrCalllogId())});
		while (cursor.moveToNext()) {
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			boolean fdrCall = FdrUtil.isIntToTf(cursor.getInt(cursor.getColumnIndex("is_fdr")));
			if (number == null) number = cursor.getString(cursor.getColumnIndex("number"));
			if (contactId == 0) contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));

			View row = getLayoutInflater().inflate(R.layout.recent_call_history, list, false);
			((ImageView) row.findViewById(R.id.call_icon)).setImageResource(FdrCall.getTypeIconId(type, fdrCall));
			TextView date = (TextView) row.findViewById(R.id.call_date);
			date.setText(FdrUtil.formatDisplayTime(this, cursor.getLong(cursor.getColumnIndex("date"))));
			date.setTextColor(FdrCall.getTypeTextColor(type, fdrCall));
			// durations are kept in seconds
			((TextView) row.findViewById(R.id.call_duration)).setText(FdrUtil.formatDuration(cursor.getLong(cursor.getColumnIndex("duration")) * 1000));
			list.addView(row);
		}
		cursor.close();

		// The caller, found as RecentActivity finds the row's name and photo.
		FdrContactFriend contact = ContactsManager.getContactFromDbByContactId(contactId, rDb);
		// Fallback lookup for app users without a device contact.
		if (contact == null) contact = ContactsManager.getOneContactFromDbByFdrId(fdrId, rDb);
		ImageView photo = (ImageView) findViewById(R.id.call_photo);
		TextView name = (TextView) findViewById(R.id.call_name);
		// The default photo shows until the async load replaces it.
		photo.setImageBitmap(ImageHelper2.getDefaultThumb(THUMB_SIZE));
		// The formatted number is the name shown unless a contact is found, whose displayName
		// overwrites it.
		if (number != null) name.setText(PhoneNumberUtils.formatNumber(number));
		if (contact != null) {
			name.setText(contact.displayName);
			((TextView) findViewById(R.id.call_today)).setText(contact.today);
			if (!FdrUtil.isNullOrEmpty(contact.thumbPath)) {
				// An app user's thumbnail takes precedence over the device contact's photo.
				new ImageHelper(this).setFdrThumbBitmapAsync(photo, contact.fdrId, contact.thumbPath, THUMB_SIZE);
			} else {
				new ImageHelper(this).setContactThumbBitmapAsync(photo, contactId, THUMB_SIZE);
			}
		}

		// The rows of FriendInfo's lists: recent_call_phone_f for the app user,
		// recent_call_phone for the number.
		FdrUtil.switchVisibility(findViewById(R.id.call_list1), fdrId != null);
		// Shown only when a number was found, because those actions dial or text that number.
		FdrUtil.switchVisibility(findViewById(R.id.call_list2), number != null);
		((Button) actionRow(R.id.call_free_call, R.string.CALL_BY_MIRITOR)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_btn_phone, 0, 0, 0);
		Button freeMsg = (Button) actionRow(R.id.call_free_msg, R.string.SEND_MIRITOR_MESSAGE);
		// Replaces the label that actionRow just set from SEND_MIRITOR_MESSAGE.
		freeMsg.setText("Free Message");
		freeMsg.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_btn_msg, 0, 0, 0);
		actionRow(R.id.call_phone, R.string.Call);
		((ImageButton) actionRow(R.id.call_sms, R.string.SEND_MESSAGE)).setImageResource(R.drawable.ico_msg);
	}

	/**
	 * Fills one action row and returns its button, which carries the row id as its tag.
	 */
	View actionRow(int rowId, int textId) {
		View row = findViewById(rowId);
		((TextView) row.findViewById(R.id.call_phone_txt)).setText(textId);
		if (number != null) ((TextView) row.findViewById(R.id.call_phone_number)).setText(PhoneNumberUtils.formatNumber(number));
		View icon = row.findViewById(R.id.call_phone_icon);
		// The row id as tag lets one onClick serve all four buttons.
		icon.setTag(rowId);
		icon.setOnClickListener(this);
		return icon;
	}

	@Override
	public void onClick(View v) {
		// Every clicked view reaching here got an Integer tag in actionRow.
		switch ((Integer) v.getTag()) {
		case R.id.call_free_call:
			CallManager.callByFdrId(fdrId);
			break;
		case R.id.call_free_msg:
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(fdrId);
			startActivity(new Intent(this, Message3Activity.class).putExtra(Extras.SELECTED_FDR_IDS, arr));
			// Closes the detail screen, so back returns past it once the message screen is open.
			finish();
			break;
		case R.id.call_phone:
			// Confirms first, because this call goes through the phone network instead of the app.
			new SafeClass.AlertDialogBuilder2(this)
				.setMessage(FdrUtil.getString(R.string.MSG_NON_MIRITOR_CALL))
				.setPositiveButton(FdrUtil.getString(R.string.Call), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL dials without another confirmation and needs the CALL_PHONE
						// permission.
						startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
					}
				})
				.setNegativeButton(FdrUtil.getString(R.string.Cancel), null)
				.show();
			break;
		case R.id.call_sms:
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + number)));
			break;
		}
	}
}
