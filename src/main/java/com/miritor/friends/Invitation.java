/*
 * Shows a popup that invites phone contacts to the service, either one number of one contact or
 * every eligible contact at once. onCreate picks the layout from the contact_id extra. The single
 * path lists the contact's invitable numbers and sends the checked one in a SesData request; its
 * reply handler records the number in fdr_invite. The invite-all path reads eligible numbers with
 * getInviteAllQuery and sends them in batches of 20, tracking each batch by a key in the static
 * inviteSyncs list, and finishes once every key has been removed by its InviteHandler. Recorded
 * invites keep those contacts out of later invite-all queries until the expiration window passes.
 */
package com.miritor.friends;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrContact;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.miritor.obj.MenuListAdapter;
import com.miritor.obj.MenuListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class Invitation extends AFdrActivity {

	Context context;

	MenuListAdapter adapter;

	ImageView btnClose;

	Button btnInvite, btnDisable;

	ListView list;

	ArrayList<MenuListItem> listNumbers = new ArrayList<MenuListItem>();

	FdrContact contact;

	/**
	 * Number sent by the single invite; the reply handler inserts it into fdr_invite and treats
	 * null or empty as an error.
	 */
	String selectedNumber = null;

	/**
	 * Keys of invite-all batches still awaiting a reply; being static, the list is shared by every
	 * instance and cleared at the start of each invite-all run.
	 */
	public static ArrayList<String> inviteSyncs = new ArrayList<String>();

	Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			context = this;

			intent = getIntent();

			// A missing extra yields 0, which like any non-positive id selects the invite-all
			// layout.
			long contactId = intent.getLongExtra("contact_id", 0);
			if (contactId > 0) {
				setContentView(R.layout.pop_invitation);

				btnClose = (ImageView) findViewById(R.id.pop_close);
				btnInvite = (Button) findViewById(R.id.pop_invite);
				btnDisable = (Button) findViewById(R.id.pop_disable);
				list = (ListView) findViewById(R.id.pop_number_list);

				btnDisable.setOnClickListener(listener);
				btnClose.setOnClickListener(listener);
				btnInvite.setOnClickListener(listener);

				contact = new FdrContact(contactId);

				SQLiteDatabase rDb = this.getReadableDatabase();

				contact.load(rDb);
				contact.getFdrFriends(rDb);

				listNumbers.clear();

				ArrayList<String> inviableNumbers = contact.getInvitableNumbers(rDb);
				for (String number : inviableNumbers) {
					listNumbers.add(new MenuListItem(number, null, 0, MenuListItem.CheckBoxType.MultiChoiceButton, (Class<?>) null));
				}

				adapter = new MenuListAdapter(this, R.layout.list_item_simple_l, listNumbers);
				list.setDivider(null);
				list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				list.setAdapter(adapter);
				// Preselects the first number, when there is one, so Invite can be pressed without
				// tapping a row.
				if (listNumbers.size() > 0) list.setItemChecked(0, true);
			} else {
				setContentView(R.layout.pop_invitation_all);

				btnClose = (ImageView) findViewById(R.id.pop_close);
				btnInvite = (Button) findViewById(R.id.pop_invite_all);

				btnClose.setOnClickListener(listener);
				btnInvite.setOnClickListener(listener);
			}
		} catch (Exception e) {
			// Any failure during setup is only logged, and the activity stays open.
			log(".onCreate : " + e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			log(".listener.onClick");
			if (v.getId() == R.id.pop_close) {
				onBackPressed();
			} else if (v.getId() == R.id.pop_disable) {
				SQLiteDatabase wDb = getWritableDatabase();

				FdrApplication.invitationEvent.setFlag(wDb, 0, true);

				// The result is set before going back so the caller receives it.
				setResult(RESULT_OK);
				onBackPressed();
			} else if (v.getId() == R.id.pop_invite) {
				// getCheckedItemPosition returns -1 when no row is checked, and then nothing is
				// sent; onCreate preselects the first row when any exists.
				int checkedPosition = list.getCheckedItemPosition();

				if (checkedPosition > -1) {
					selectedNumber = listNumbers.get(checkedPosition).title;

					inviteToMiritor(selectedNumber);

					log(".listener.onClick : checked Number=" + selectedNumber);
				}
			} else if (v.getId() == R.id.pop_invite_all) {
				inviteAllToMiritor();
			}
		}
	};

	/**
	 * Sends a one-number request through SesManager with this activity's handler, which dismisses
	 * the progress popup and records the number on success.
	 */
	void inviteToMiritor(String number) {
		log(".inviteToMiritor : number=" + number);

		showProgressPopup();

		ArrayList<String> numbers = new ArrayList<String>();
		numbers.add(number);

		SesData data = new SesData(5001);
		data.putBodyArray("NL", numbers);

		if (handler != null) {
			data.setHandler(handler);
			SesManager.send(data);

			selectedNumber = number;
		}
	}

	/**
	 * Bound to the thread that creates the activity; only messages whose what is 5002 are acted
	 * on, others are ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			log(".handler.handleMessage : msg=" + msg);

			if (msg != null) {
				switch (msg.what) {
				case 5002:
					dismissProgressPopup();

					SesData sesData = (SesData) msg.obj;

					// A non-zero getRT() or no selected number shows the error toast and leaves
					// the popup open for another try.
					if (FdrUtil.isNullOrEmpty(selectedNumber) || (sesData.getRT() != 0)) {
						toast(FdrUtil.getString(R.string.EVENT_INVITE_MSG_ERROR));
					} else {
						try {
							SQLiteDatabase wDb = getWritableDatabase();
							// Stores the number with the current time in milliseconds;
							// getInviteAllQuery compares invite_date against now minus the
							// expiration to skip recently invited contacts.
							wDb.execSQL("insert into fdr_invite values (?," + System.currentTimeMillis() + ")", new Object[] { selectedNumber });
							toast(FdrUtil.getString(R.string.EVENT_INVITE_MSG_INVITED));
							setResult(RESULT_OK);
							finish();
						} catch (Exception e) {
							log(".handleMessage : " + e.toString());
						}
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * The same request for callers outside this popup: context must be an AFdrActivity or the cast
	 * throws, and the given handler alone deals with the reply, so nothing is written to
	 * fdr_invite here.
	 */
	public static void inviteToMiritor(Context context, String number, Handler handler) {
		FdrUtil.log("fdr_s", ".inviteToMiritor : number=" + number);

		AFdrActivity activity = (AFdrActivity) context;
		activity.showProgressPopup();

		ArrayList<String> numbers = new ArrayList<String>();
		numbers.add(number);

		SesData data = new SesData(5001);
		data.putBodyArray("NL", numbers);

		if (handler != null) {
			data.setHandler(handler);
			SesManager.send(data);
		}
	}

	/**
	 * Sends one batch. Its key is added to inviteSyncs before sending, and InviteHandler copies
	 * the list, so the caller may clear and reuse it for the next batch.
	 */
	void inviteAllToMiritor(ArrayList<String> numbers) {
		log(".inviteAllToMiritor : numbers=" + numbers);

		String syncKey = getKey(true);
		InviteHandler handler = new InviteHandler(context, numbers, syncKey);

		inviteSyncs.add(syncKey);

		SesData data = new SesData(5001);
		data.putBodyArray("NL", numbers);
		data.setHandler(handler);
		SesManager.send(data);
	}

	/**
	 * Reads every eligible number and sends them 20 per request; 45 numbers give batches of 20, 20
	 * and 5, so three keys in inviteSyncs. With no rows, the progress popup is dismissed and the
	 * activity stays open.
	 */
	void inviteAllToMiritor() {
		showProgressPopup();
		// Clearing first keeps keys left from an earlier run from holding back the finish check.
		inviteSyncs.clear();

		ArrayList<String> numbers = new ArrayList<String>();

		String query = getInviteAllQuery();

		Cursor cursor = null;
		try {
			cursor = this.getReadableDatabase().rawQuery(query, null);
			if (cursor.getCount() > 0) {
				int columnNumber = cursor.getColumnIndex("number");
				while (cursor.moveToNext()) {
					numbers.add(cursor.getString(columnNumber));

					// send the invitations in batches of 20 numbers
					if (numbers.size() == 20) {
						inviteAllToMiritor(numbers);
						numbers.clear();
					}
				}
				if (numbers.size() > 0) {
					inviteAllToMiritor(numbers);
				}
			} else {
				dismissProgressPopup();
			}
		} finally {
			FdrUtil.closeDb(cursor);
		}
	}

	/**
	 * Picks one number per contact, the smallest, among numbers starting with 01 or 821, for
	 * contacts none of whose numbers has an fdr_id and none of whose numbers was invited after now
	 * minus the expiration.
	 */
	public static String getInviteAllQuery() {
		String minTimeStamp = String.valueOf(System.currentTimeMillis() - FdrApplication.invitationEvent.getExpirationMillis());

		String query = "select contact_id, min(number) as number from fdr_contacts_phone p where fdr_id is null "
				+ "and (number like '01%' or number like '821%') "
				+ "and not exists (select * from fdr_contacts_phone where contact_id = p.contact_id and fdr_id is not null) "
				+ "and not exists (select * from fdr_contacts_phone a join fdr_invite b on a.number = b.number where a.contact_id = p.contact_id and invite_date > "
				+ minTimeStamp
				+ ") "
				+ "group by contact_id";

		return query;
	}

	/**
	 * Counts the contacts getInviteAllQuery would return; the filters are duplicated, so a change
	 * to one query needs the same change here.
	 */
	public static String getInviteAllCountQuery() {
		String minTimeStamp = String.valueOf(System.currentTimeMillis() - FdrApplication.invitationEvent.getExpirationMillis());

		String query = "select count(distinct contact_id) from fdr_contacts_phone p where fdr_id is null and (number like '01%' or number like '821%') "
				+ "and not exists (select * from fdr_contacts_phone where contact_id = p.contact_id and fdr_id is not null) "
				+ "and not exists (select * from fdr_contacts_phone a join fdr_invite b on a.number = b.number where a.contact_id = p.contact_id and invite_date > "
				+ minTimeStamp + ")";

		return query;
	}

	/**
	 * Reply handler for one batch, holding its own copy of that batch's numbers and key.
	 */
	class InviteHandler extends Handler {

		Context context;

		ArrayList<String> numbers = new ArrayList<String>();

		String syncKey;

		public InviteHandler(Context context, ArrayList<String> numbers, String syncKey) {
			this.context = context;

			this.numbers.clear();
			this.numbers.addAll(numbers);

			this.syncKey = syncKey;
		}

		public void handleMessage(android.os.Message msg) {
			if (msg == null) {
				return;
			}

			switch (msg.what) {
			case 5002:
				SesData sesData = (SesData) msg.obj;

				FdrUtil.log("fdr_s", "msg=" + msg);
				FdrUtil.log("fdr_s", "syncKey=" + syncKey + ", numbers=" + numbers);

				// The key is removed whatever getRT() returns, so a failed batch still counts as
				// answered.
				inviteSyncs.remove(syncKey);

				// Rows go into fdr_invite only when the batch succeeded; an exception stops
				// inserting the rest of that batch and is only logged.
				if (context != null && numbers.size() > 0 && sesData.getRT() == 0) {
					try {
						SQLiteDatabase wDb = getWritableDatabase();
						for (String number : numbers) {
							wDb.execSQL("insert into fdr_invite values (?," + System.currentTimeMillis() + ")", new Object[] { number });
						}
					} catch (Exception e) {
						FdrUtil.log("fdr_s", ".handleMessage : " + e.toString());
					}
				}

				// all batches answered
				if (inviteSyncs.size() < 1) {
					dismissProgressPopup();
					setResult(RESULT_OK);
					finish();
				}

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds a 17-digit timestamp to the millisecond; with randomKeyFlag a random 0 to 999 is
	 * appended unpadded, so suffix 7 gives 18 digits and 412 gives 20, and batches made in the
	 * same millisecond will most likely get different keys.
	 */
	String getKey(boolean randomKeyFlag) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String key = sdf.format(new Date());

		if (randomKeyFlag) {
			Random rand = new Random();
			key = key + rand.nextInt(1000);
		}

		return key;
	}

}
