package com.miritor.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.TabShadows;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.cmn.ses.SesData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.SesClient;
import stub.SesServer;

/** The 1:1 chat jobs, with "friend" as the second user on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Group.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Children.class })
public class ChatTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	/** The rows of a query, columns joined by '|', rows by ';'. */
	static String q(String sql, String... args) {
		Cursor c = FdrApplication.getReadableDatabase().rawQuery(sql, args);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
			sb.append(';');
		}
		c.close();
		return sb.toString();
	}

	static SesData last(SesClient c, int type) {
		SesData found = null;
		for (SesData d : c.received()) if (d.getType() == type) found = d;
		return found;
	}

	static SesData sent(int type) {
		SesData found = null;
		for (SesData d : SesServer.received("me")) if (d.getType() == type) found = d;
		return found;
	}

	/** Logs in with the friend in the address book (as name) and approved, matched through the server. */
	static FdrMainActivity loginWithFriend(String name) throws Exception {
		FdrMainActivity main = (FdrMainActivity) TestEnv.login();
		TestEnv.contacts.addContact(name, "010-3333-4444", Phone.TYPE_MOBILE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor(() -> q("select flag from fdr_friends where fdr_id='friend'").equals("0;"));
		return main;
	}

	static Message1Activity messageTab(FdrMainActivity main) throws Exception {
		main.getTabHost().setCurrentTab(3);
		TestEnv.idle();
		return (Message1Activity) main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void pickFriendSendReceiveAndReadReceipts() throws Exception {
		Message1Activity list = messageTab(loginWithFriend("까치"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.layNotExist).getVisibility());
		list.findViewById(R.id.btnSelectFriend).performClick();
		Message2Activity picker = TestEnv.open();
		ExpandableListView friends = picker.findViewById(R.id.lstFriendIndexes);
		ExpandableListAdapter a = friends.getExpandableListAdapter();
		TestEnv.waitFor(() -> a.getGroupCount() == 1);
		// a name with a tense initial is listed under its plain consonant
		assertEquals('ㄱ', a.getGroup(0));
		a.getChildView(0, 0, true, null, friends).performClick();
		picker.findViewById(R.id.btnOk).performClick();

		Message3Activity chat = TestEnv.open();
		assertEquals("friend|S|friend;", q("select group_id, type, members from fdr_chatroom"));
		((TextView) chat.findViewById(R.id.edtMsg)).setText("hi friend");
		chat.findViewById(R.id.btnSend).performClick();
		TestEnv.waitFor(() -> q("select status from fdr_msg").equals("1;"));
		String mi = q("select msg_id from fdr_msg").replace(";", "");
		assertEquals("{\"FI\":\"friend\",\"MT\":\"M\",\"MS\":\"hi friend\"}", sent(4001).getBodyText());

		SesClient friend = new SesClient("friend", "friendpass");
		assertEquals("hi friend", friend.request(4021, "MI", "").getBodyString("MS"));
		// the friend reads it: my message's read count drops to 0
		friend.request(4061, "RI", "friend", "FI", "me", "MI", mi);
		TestEnv.waitFor(() -> q("select read_cnt from fdr_msg where msg_id=?", mi).equals("0;"));

		// the friend answers into my open room: it is listed, read, and a receipt goes back
		String reply = friend.request(4001, "FI", "me", "MT", "M", "MS", "hi back").getBodyString("MI");
		ListView msgs = chat.findViewById(R.id.lstList);
		TestEnv.waitFor(() -> msgs.getAdapter().getCount() == 2 && q("select is_new from fdr_msg where msg_id=?", reply).equals("0;"));
		TestEnv.waitFor(() -> last(friend, 4061) != null);
		assertEquals(reply, last(friend, 4061).getBodyString("MI"));
		friend.close();
	}

	@Test
	public void receiveInClosedRoomNotifiesListsAndDeletes() throws Exception {
		FdrMainActivity main = loginWithFriend("Friend");
		SesClient friend = new SesClient("friend", "friendpass");
		friend.request(4001, "FI", "me", "MT", "M", "MS", "are you there?");
		TestEnv.waitFor(() -> shadowOf((NotificationManager) main.getSystemService("notification")).getNotification(999) != null);

		Message1Activity list = messageTab(main);
		ListView rooms = list.findViewById(R.id.lstChatrooms);
		TestEnv.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1);
		View row = rooms.getAdapter().getView(0, null, rooms);
		assertEquals("Friend", ((TextView) row.findViewById(R.id.txtNamePart)).getText().toString());
		assertEquals("are you there?", ((TextView) row.findViewById(R.id.txtLastMsg)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.txtUnreadCnt)).getText().toString());
		assertEquals("1", FdrMainActivity.badges.get(3).getText().toString());

		// delete mode: check the room and submit
		shadowOf(list).clickMenuItem(R.id.mnuDeleteList);
		row = rooms.getAdapter().getView(0, null, rooms);
		row.findViewById(R.id.chkSelect).performClick();
		list.findViewById(R.id.btnSubmit).performClick();
		TestEnv.waitFor(() -> rooms.getAdapter().getCount() == 0);
		assertEquals("", q("select * from fdr_chatroom") + q("select * from fdr_msg"));
		friend.close();
	}

	@Test
	public void idlePopupOpensTheRoom() throws Exception {
		FdrMainActivity main = loginWithFriend("Friend");
		FdrConfig.setValue(FdrApplication.getWritableDatabase(), FdrConfig.ConfigKey.MsgIdlePopup, "Y");
		shadowOf((PowerManager) TestEnv.app().getSystemService("power")).setIsInteractive(false);
		SesClient friend = new SesClient("friend", "friendpass");
		friend.request(4001, "FI", "me", "MT", "M", "MS", "wake up");
		TestEnv.waitFor(() -> shadowOf(TestEnv.app()).peekNextStartedActivity() != null);
		PushPopup popup = TestEnv.open();
		// preview is off: the text names the sender only
		assertTrue(((TextView) popup.dialog.findViewById(R.id.dialog_message)).getText().toString().contains("Friend"));
		popup.dialog.findViewById(R.id.dialog_ok).performClick();
		Intent room = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals(Message3Activity.class.getName(), room.getComponent().getClassName());
		assertEquals(q("select room_id from fdr_chatroom"), room.getDataString() + ";");
		friend.close();
	}

	@Test
	public void pushedMessageShowsPopupAndPullsIt() throws Exception {
		FdrMainActivity main = loginWithFriend("Friend");
		// the registration id went to the server
		assertEquals(PreferenceManager.getDefaultSharedPreferences(main).getString("PUSH_ID", null), sent(1191).getBodyString("PI"));
		FdrConfig.setValue(FdrApplication.getWritableDatabase(), FdrConfig.ConfigKey.MsgPopup, "Y");
		String push = "{\"FI\":\"friend\",\"MT\":\"M\",\"MS\":\"pushed\"}";
		TestEnv.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(main.getPackageName())
				.putExtra("title", "4011|7").putExtra("msg", push));
		TestEnv.waitFor(() -> shadowOf(TestEnv.app()).peekNextStartedActivity() != null);
		PushPopup popup = TestEnv.open();
		assertEquals(push, popup.getIntent().getDataString());
		// OK: the message is pulled and its room opens
		SesClient friend = new SesClient("friend", "friendpass");
		friend.request(4001, "FI", "me", "MT", "M", "MS", "pushed");
		popup.dialog.findViewById(R.id.dialog_ok).performClick();
		TestEnv.waitFor(() -> shadowOf(TestEnv.app()).peekNextStartedActivity() != null);
		Intent room = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals(Message3Activity.class.getName(), room.getComponent().getClassName());
		assertEquals(q("select room_id from fdr_msg where msg_str='pushed'"), room.getDataString() + ";");
		friend.close();
	}
}
