/*
 * Drives the app's one-to-one messaging through Robolectric against the stub SesServer. Each test
 * logs in, sends or receives through SesClient, and then checks screens, notifications and rows in
 * fdr_msg and fdr_chatroom. Helpers q, last, chain and count4021 read state back from the database
 * or from recorded traffic. loginWithFriend, messageTab, pickFriend, longPress and idlePopup
 * replay UI steps. The app works asynchronously, so checks after an action go through
 * TestEnv.waitFor, and teardown resets static flags so no test inherits another's screen state.
 */
package com.miritor.message;

import static com.miritor.TestEnv.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.ClipboardManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.cmn.ses.SesData;
import com.miritor.message.etc.ChatManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stub.SesClient;
import stub.SesServer;

/** The 1:1 chat jobs, with "friend" as the second user on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Runs after every test, even a failed one, so a test that dies midway still leaves no running
	 * environment or stale statics behind.
	 */
	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
		freshProcess();
	}

	/** The app keeps screen state in statics; the next test starts as a new process would. */
	static void freshProcess() {
		FdrApplication.msgPopupFlag = false;
		FdrApplication.finishFlag = false;
		Message1Activity.reloadable = false;
		PushPopup.activity = null;
		// Clearing c2dmId matters for popupActsOnTheLatestPush, which asserts it equals friend
		// after OK; a value left over from an earlier test could mask that.
		ChatManager.c2dmId = null;
	}

	/** The rows of a query, columns joined by '|', rows by ';'. */
	static String q(String sql, String... args) {
		// Goes through the app's own database, so it sees what the app wrote; args bind to the ?
		// placeholders in order.
		Cursor c = FdrApplication.getReadableDatabase().rawQuery(sql, args);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Every value is read as text, so a status of 1 over one row gives "1;", and an empty
			// result gives "", which the delete checks compare against.
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
			sb.append(';');
		}
		c.close();
		return sb.toString();
	}

	static SesData last(SesClient c, int type) {
		SesData found = null;
		// Keeps overwriting found, so the result is the newest message of that type, or null if
		// none came; callers poll it until it is non-null.
		for (SesData d : c.received()) if (d.getType() == type) found = d;
		return found;
	}

	/** Logs in with the friend in the address book (as name) and approved, matched through the server. */
	static FdrMainActivity loginWithFriend(String name) throws Exception {
		FdrMainActivity main = (FdrMainActivity) TestEnv.login();
		TestEnv.contacts.addContact(name, "010-3333-4444", Phone.TYPE_MOBILE);
		// Confirms whatever alert dialog is latest, so this relies on adding the contact being
		// what opened it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The friend row is written asynchronously; waiting for flag 0 keeps callers from opening
		// the message tab before it exists.
		TestEnv.waitFor(() -> q("select flag from fdr_friends where fdr_id='friend'").equals("0;"));
		return main;
	}

	static Message1Activity messageTab(FdrMainActivity main) throws Exception {
		// The tab index is fixed at 3; the cast below fails if that tab hosts another activity.
		main.getTabHost().setCurrentTab(3);
		// Lets the tab switch run so getCurrentActivity returns the newly shown activity.
		TestEnv.idle();
		return (Message1Activity) main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void pickFriendSendReceiveAndReadReceipts() throws Exception {
		Message1Activity list = messageTab(loginWithFriend("까치"));
		assertEquals(View.VISIBLE, list.findViewById(R.id.layNotExist).getVisibility());
		list.findViewById(R.id.btnSelectFriend).performClick();
		Message2Activity picker = TestEnv.open();
		pickFriend(picker);
		// a name with a tense initial is listed under its plain consonant
		assertEquals('ㄱ', ((ExpandableListView) picker.findViewById(R.id.lstFriendIndexes)).getExpandableListAdapter().getGroup(0));

		Message3Activity chat = TestEnv.open();
		// Opening the room writes its chatroom row at once, with the friend's id as both group id
		// and members.
		assertEquals("friend|S|friend;", q("select group_id, type, members from fdr_chatroom"));
		((TextView) chat.findViewById(R.id.edtMsg)).setText("hi friend");
		chat.findViewById(R.id.btnSend).performClick();
		// The row's msg_id is read only after status reaches 1, the point the test treats as sent.
		TestEnv.waitFor(() -> q("select status from fdr_msg").equals("1;"));
		// The trailing ';' is stripped to leave the bare id for the 4061 request and later
		// queries.
		String mi = q("select msg_id from fdr_msg").replace(";", "");
		// The sent body is compared as an exact string, so a change in key order or spacing fails
		// this check.
		assertEquals("{\"FI\":\"friend\",\"MT\":\"M\",\"MS\":\"hi friend\"}", sent(4001).getBodyText());

		SesClient friend = new SesClient("friend", "friendpass");
		assertEquals("hi friend", friend.request(4021, "MI", "").getBodyString("MS"));
		// the friend reads it: my message's read count drops to 0
		friend.request(4061, "RI", "friend", "FI", "me", "MI", mi);
		TestEnv.waitFor(() -> q("select read_cnt from fdr_msg where msg_id=?", mi).equals("0;"));

		// the friend answers into my open room: it is listed, read, and a receipt goes back
		String reply = friend.request(4001, "FI", "me", "MT", "M", "MS", "hi back").getBodyString("MI");
		ListView msgs = chat.findViewById(R.id.lstList);
		// Two rows: my message and the reply; is_new 0 shows the open room marked the reply read.
		TestEnv.waitFor(() -> msgs.getAdapter().getCount() == 2 && q("select is_new from fdr_msg where msg_id=?", reply).equals("0;"));
		TestEnv.waitFor(() -> last(friend, 4061) != null);
		// last gives the newest 4061 the friend got, which must name the reply's id.
		assertEquals(reply, last(friend, 4061).getBodyString("MI"));
		friend.close();
	}

	@Test
	public void receiveInClosedRoomNotifiesListsAndDeletes() throws Exception {
		FdrMainActivity main = loginWithFriend("Friend");
		SesClient friend = new SesClient("friend", "friendpass");
		friend.request(4001, "FI", "me", "MT", "M", "MS", "are you there?");
		// A message to a closed room raises notification 999; polling for it shows the message was
		// handled before the tab is opened.
		TestEnv.waitFor(() -> shadowOf((NotificationManager) main.getSystemService("notification")).getNotification(999) != null);

		Message1Activity list = messageTab(main);
		ListView rooms = list.findViewById(R.id.lstChatrooms);
		// The adapter can still be null while the list loads, so that is checked before counting.
		TestEnv.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1);
		// A null convertView builds a fresh row, so its texts come straight from the adapter's
		// data.
		View row = rooms.getAdapter().getView(0, null, rooms);
		// The title is the address-book name given at login, not the friend's id.
		assertEquals("Friend", ((TextView) row.findViewById(R.id.txtNamePart)).getText().toString());
		assertEquals("are you there?", ((TextView) row.findViewById(R.id.txtLastMsg)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.txtUnreadCnt)).getText().toString());
		assertEquals("1", FdrMainActivity.badges.get(3).getText().toString());

		// delete mode: check the room and submit
		shadowOf(list).clickMenuItem(R.id.mnuDeleteList);
		// The row is rebuilt after the menu click so its checkbox comes from the adapter in delete
		// mode.
		row = rooms.getAdapter().getView(0, null, rooms);
		row.findViewById(R.id.chkSelect).performClick();
		list.findViewById(R.id.btnSubmit).performClick();
		TestEnv.waitFor(() -> rooms.getAdapter().getCount() == 0);
		// Deleting a room also removes its messages; joining both queries asserts both tables are
		// empty in one check.
		assertEquals("", q("select * from fdr_chatroom") + q("select * from fdr_msg"));
		friend.close();
	}

	@Test
	public void longPressExitsRoom() throws Exception {
		FdrMainActivity main = loginWithFriend("Friend");
		SesClient friend = new SesClient("friend", "friendpass");
		friend.request(4001, "FI", "me", "MT", "M", "MS", "bye");
		TestEnv.waitFor(() -> q("select count(*) from fdr_msg").equals("1;"));
		Message1Activity list = messageTab(main);
		ListView rooms = list.findViewById(R.id.lstChatrooms);
		// Counts laid-out children, not adapter rows, because showContextMenuForChild needs a real
		// child view.
		TestEnv.waitFor(() -> rooms.getChildCount() == 1);
		rooms.showContextMenuForChild(rooms.getChildAt(0)); // the long press
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // exit room
		TestEnv.waitFor(() -> rooms.getAdapter().getCount() == 0);
		assertEquals("", q("select * from fdr_chatroom") + q("select * from fdr_msg"));
		friend.close();
	}

	@Test
	public void pushedCallStartsTheCoreAndIsAnswered() throws Exception {
		// Only the environment starts, with no login; the broadcast alone must bring up the core.
		TestEnv.start();
		// the caller is not in the database yet: the app looks it up on the server
		String ca = java.net.InetAddress.getByName("msg.miritor.com").getHostAddress();
		// setPackage makes the broadcast explicit; the 9 after the bar in title comes back below
		// as the flag of the 3002 answer.
		TestEnv.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(TestEnv.app().getPackageName())
				.putExtra("title", "3001|9").putExtra("msg", "{\"SI\":\"friend\",\"SN\":\"7002\",\"SM\":\"Friend\",\"DI\":\"me\",\"CA\":\"" + ca + "\"}"));
		// the core logs in, takes the queued call, registers SIP and answers ready (RT 0) with the push's flag
		TestEnv.waitFor(() -> sent(3002) != null);
		// DN is asserted as 7001, not the 7002 the push carried as SN.
		assertEquals("friend|7001|0|9", sent(3002).getBodyString("SI") + "|" + sent(3002).getBodyString("DN") + "|" + sent(3002).getRT() + "|" + sent(3002).getFlag());
	}

	@Test
	public void idlePopupOpensTheRoom() throws Exception {
		FdrMainActivity main = loginWithFriend("Friend");
		SesClient friend = new SesClient("friend", "friendpass");
		PushPopup popup = idlePopup(friend, "wake up");
		// preview is off: the text names the sender only
		assertTrue(((TextView) popup.dialog.findViewById(R.id.dialog_message)).getText().toString().contains("Friend"));
		popup.dialog.findViewById(R.id.dialog_ok).performClick();
		// getNextStartedActivity also removes the intent from the shadow's queue.
		Intent room = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals(Message3Activity.class.getName(), room.getComponent().getClassName());
		// q's trailing ';' is added to the intent data so the one room id compares directly.
		assertEquals(q("select room_id from fdr_chatroom"), room.getDataString() + ";");
		friend.close();
	}

	/** With the idle popup on and the screen off, the friend's message opens PushPopup. */
	static PushPopup idlePopup(SesClient friend, String text) throws Exception {
		// Written straight into the config table, skipping the settings screen.
		FdrConfig.setValue(FdrApplication.getWritableDatabase(), FdrConfig.ConfigKey.MsgIdlePopup, "Y");
		shadowOf((PowerManager) TestEnv.app().getSystemService("power")).setIsInteractive(false);
		friend.request(4001, "FI", "me", "MT", "M", "MS", text);
		// peek leaves the intent queued for TestEnv.open to take.
		TestEnv.waitFor(() -> shadowOf(TestEnv.app()).peekNextStartedActivity() != null);
		return TestEnv.open();
	}

	@Test
	public void popupActsOnTheLatestPush() throws Exception {
		FdrMainActivity main = loginWithFriend("Friend");
		SesClient friend = new SesClient("friend", "friendpass");
		PushPopup popup = idlePopup(friend, "first");
		// a push without a message id follows while the popup is up: OK pulls the messages, not the first room
		TestEnv.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(main.getPackageName())
				.putExtra("title", "4011|7").putExtra("msg", "{\"FI\":\"friend\",\"MT\":\"M\",\"MS\":\"second\"}"));
		TestEnv.waitFor(() -> shadowOf(TestEnv.app()).peekNextStartedActivity() != null);
		// The second start intent is handed to the open popup by calling onNewIntent directly.
		popup.onNewIntent(shadowOf(TestEnv.app()).getNextStartedActivity());
		popup.dialog.findViewById(R.id.dialog_ok).performClick();
		assertEquals("friend", ChatManager.c2dmId);
		// Nothing else is started, so the first push's room never opens.
		assertEquals(null, shadowOf(TestEnv.app()).getNextStartedActivity());
		friend.close();
	}

	@Test
	public void pushedMessageShowsPopupAndPullsIt() throws Exception {
		FdrMainActivity main = loginWithFriend("Friend");
		// the registration id went to the server
		assertEquals(PreferenceManager.getDefaultSharedPreferences(main).getString("PUSH_ID", null), sent(1191).getBodyString("PI"));
		// Unlike idlePopup, this sets MsgPopup, not MsgIdlePopup, and leaves the power state as
		// is.
		FdrConfig.setValue(FdrApplication.getWritableDatabase(), FdrConfig.ConfigKey.MsgPopup, "Y");
		String push = "{\"FI\":\"friend\",\"MT\":\"M\",\"MS\":\"pushed\"}";
		TestEnv.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(main.getPackageName())
				.putExtra("title", "4011|7").putExtra("msg", push));
		TestEnv.waitFor(() -> shadowOf(TestEnv.app()).peekNextStartedActivity() != null);
		PushPopup popup = TestEnv.open();
		// The push's JSON reaches the popup unchanged as the intent's data string.
		assertEquals(push, popup.getIntent().getDataString());
		// OK, then the message is pulled: its room opens
		popup.dialog.findViewById(R.id.dialog_ok).performClick();
		SesClient friend = new SesClient("friend", "friendpass");
		friend.request(4001, "FI", "me", "MT", "M", "MS", "pushed");
		TestEnv.waitFor(() -> shadowOf(TestEnv.app()).peekNextStartedActivity() != null);
		Intent room = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals(Message3Activity.class.getName(), room.getComponent().getClassName());
		assertEquals(q("select room_id from fdr_msg where msg_str='pushed'"), room.getDataString() + ";");
		friend.close();
	}

	@Test
	public void sharedTextIsSentThenCopiedSharedAndForwarded() throws Exception {
		loginWithFriend("Friend");
		// The picker is built with an ACTION_SEND text intent, as a share from another app would
		// start it.
		Message2Activity picker = Robolectric.buildActivity(Message2Activity.class, new Intent(Intent.ACTION_SEND)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")).setup().get();
		pickFriend(picker);
		Message3Activity chat = TestEnv.open();
		TestEnv.waitFor(() -> q("select msg_str, status from fdr_msg").equals("look at this|1;"));
		ListView msgs = chat.findViewById(R.id.lstList);
		// the list shows the row under the server's id
		TestEnv.waitFor(() -> (q("select msg_id from fdr_msg")).equals(((ChatManager.MsgObj) msgs.getAdapter().getView(0, null, msgs)
				.findViewById(R.id.txtMsgSend).getTag()).getMsgId() + ";"));
		longPress(chat, 0); // copy
		assertEquals("look at this", ((ClipboardManager) chat.getSystemService("clipboard")).getText().toString());
		longPress(chat, 2); // share
		// The chooser wraps the text intent in EXTRA_INTENT.
		Intent chooser = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals("look at this", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		longPress(chat, 1); // forward: through the picker to the friend again
		pickFriend(TestEnv.open());
		// Takes the chat the picker started; its result is not needed.
		TestEnv.open();
		TestEnv.waitFor(() -> q("select count(*) from fdr_msg where msg_str='look at this' and status=1").equals("2;"));
		int forwarded = 0;
		// Counted on the server side too: both sends must have reached it.
		for (SesData d : SesServer.received("me")) if (d.getType() == 4001 && "look at this".equals(d.getBodyString("MS"))) forwarded++;
		assertEquals(2, forwarded);
	}

	static void pickFriend(Message2Activity picker) throws Exception {
		ExpandableListView friends = picker.findViewById(R.id.lstFriendIndexes);
		ExpandableListAdapter a = friends.getExpandableListAdapter();
		// One index group is expected, since the friend is the only contact; the wait also covers
		// the list filling.
		TestEnv.waitFor(() -> a.getGroupCount() == 1);
		// The child view is built and clicked directly, so the group needs no expanding or layout.
		a.getChildView(0, 0, true, null, friends).performClick();
		picker.findViewById(R.id.btnOk).performClick();
	}

	static void longPress(Message3Activity chat, int action) {
		ListView msgs = chat.findViewById(R.id.lstList);
		// Always presses the first message's send bubble, so callers need a sent message at
		// position 0.
		msgs.getAdapter().getView(0, null, msgs).findViewById(R.id.txtMsgSend).performLongClick();
		// The action is the item's position in msgMenuDialog's list, passed as both position and
		// id with no view.
		chat.msgMenuDialog.getListView().performItemClick(null, action, action);
	}

	@Test
	public void emoticonsAndSaveChat() throws Exception {
		Message3Activity chat = ChatRoomTest.openRoomWithFriend();
		chat.findViewById(R.id.btnEmoticon).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layEmoticon).getVisibility());
		GridView icons = chat.findViewById(R.id.grdEmoticonList);
		// Position 1 is the emoticon later stored as (grin).
		icons.getAdapter().getView(1, null, icons).findViewById(R.id.emoticon).performClick();
		chat.findViewById(R.id.btnSend).performClick();
		TestEnv.waitFor(() -> q("select status from fdr_msg").equals("1;"));
		// a typed code becomes an emoticon and is sent as its code
		TextView edit = chat.findViewById(R.id.edtMsg);
		// The code is left one ')' short, the cursor set at its end, 9, and ')' then inserted
		// there, as typing would.
		edit.setText("hi (smile");
		((android.widget.EditText) edit).setSelection(9);
		edit.getEditableText().insert(9, ")"); // typed at the cursor
		assertTrue(edit.getText().toString().indexOf("(smile)") < 0);
		assertEquals(edit.length(), edit.getSelectionEnd()); // typing goes on after the emoticon
		chat.findViewById(R.id.btnSend).performClick();
		// Ordered by rowid, this is send order, and the typed text is stored with its code
		// restored.
		TestEnv.waitFor(() -> q("select msg_str, status from fdr_msg order by rowid").equals("(grin)|1;hi (smile)|1;"));
		chat.findViewById(R.id.btnEmoticon).performClick();
		GridView recent = chat.findViewById(R.id.grdEmoticonRecent);
		// Only the emoticon picked from the grid is listed as recent; the typed one is not.
		assertEquals(1, recent.getAdapter().getCount());

		shadowOf(chat).clickMenuItem(R.id.mnuSaveChat);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // text only
		TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Chat"));
		// The chat is saved in a subfolder under Miritor/Chat; the first subfolder's first .txt
		// file is read.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Miritor/Chat").listFiles();
		String text = new String(Files.readAllBytes(saved[0].listFiles((d, name) -> name.endsWith(".txt"))[0].toPath()), "UTF-8");
		// Passing text as the message shows the file's content when the check fails.
		assertTrue(text, text.contains(" (grin)\n") && text.contains(" hi (smile)\n"));

		// delete mode: the checked message goes
		shadowOf(chat).clickMenuItem(R.id.mnuDelete);
		ListView msgs = chat.findViewById(R.id.lstList);
		// Row 0 is the grin, so after deleting it only the typed message remains.
		msgs.getAdapter().getView(0, null, msgs).findViewById(R.id.chkSelect).performClick();
		chat.findViewById(R.id.btnSubmit).performClick();
		TestEnv.waitFor(() -> q("select msg_str from fdr_msg").equals("hi (smile);") && msgs.getAdapter().getCount() == 1);
	}

	@Test
	public void pullChainInOrderAndRetryLimit() throws Exception {
		// No contact is added here; messages from the friend still arrive.
		TestEnv.login();
		SesClient friend = new SesClient("friend", "friendpass");
		String m1 = friend.request(4001, "FI", "me", "MT", "M", "MS", "one").getBodyString("MI");
		String m2 = friend.request(4001, "FI", "me", "MT", "M", "MS", "two").getBodyString("MI");
		// each 4021 names the last message handled: "" first, then m1, then m2
		TestEnv.waitFor(() -> chain().contains("," + m2 + ","));
		assertTrue(chain(), chain().startsWith(",") && chain().indexOf(m1) < chain().indexOf(m2));
		assertEquals(m1 + ";" + m2 + ";", q("select msg_id from fdr_msg order by msg_id"));

		// a message the app can't store (no type) is asked for again, up to 100 times, then the chain stops
		Thread.sleep(1000); // the first chain has ended
		// Counts are taken relative to before, since the first chain's 4021s are already recorded.
		int before = count4021();
		friend.request(4001, "FI", "me", "MS", "no type");
		TestEnv.waitFor(() -> count4021() - before >= 100);
		Thread.sleep(1000);
		// The wait alone would pass at any count of 100 or more; sleeping and then checking the
		// exact count shows the chain stopped at 100.
		assertEquals(100, count4021() - before);
		// a later push starts a chain again, which stops at the limit too
		friend.request(4001, "FI", "me", "MT", "M", "MS", "three");
		TestEnv.waitFor(() -> count4021() - before >= 200);
		Thread.sleep(1000);
		assertEquals(200, count4021() - before);
		assertEquals("2;", q("select count(*) from fdr_msg"));
		friend.close();
	}

	static String chain() {
		StringBuilder chain = new StringBuilder();
		// Each MI is followed by a comma, so a clean run reads ",m1,m2," and a search for a
		// comma-wrapped id matches only a whole id.
		for (SesData d : SesServer.received("me")) if (d.getType() == 4021) chain.append(d.getBodyString("MI")).append(',');
		return chain.toString();
	}

	static int count4021() {
		int n = 0;
		// Counts every 4021 the server recorded from me, whichever chain it belongs to.
		for (SesData d : SesServer.received("me")) if (d.getType() == 4021) n++;
		return n;
	}
}
