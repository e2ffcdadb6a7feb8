/*
 * End-to-end call tests between the app, logged in as "me", and a second SesClient, "friend". An
 * outgoing call goes out as a 3001 request that friend receives; friendAnswers replies with a call
 * id and RT, after which the app places the SIP call on the SipService held by TestEnv, and
 * TestEnv.sip.remote plays the far end's status codes. Incoming calls run the other way: callMe
 * sends the 3001 from friend and remoteInvite places the SIP call. Each test then checks the
 * screens, the app's fdr_calllog and fdr_msg tables and the system call log.
 */
package com.miritor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesData;
import com.miritor.friends.Friends1Activity;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.message.Message3Activity;
import com.normetix.api.SipCallSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

import stub.SesClient;
import stub.SesServer;

/** Calls between "me" (the app) and "friend" (a second user on the server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * Set by login and closed in tearDown, so every test must call login first.
	 */
	SesClient friend;

	@After
	public void tearDown() throws Exception {
		friend.close();
		CallManager.inCallActivity = null; // Robolectric leaves the finished in-call screen undestroyed
		TestEnv.stop();
	}

	FdrMainActivity login() throws Exception {
		FdrMainActivity main = (FdrMainActivity) TestEnv.login();
		friend = new SesClient("friend", "friendpass");
		return main;
	}

	static void press(KeypadActivity k, String tags) {
		// Each character is a key's view tag, so digits type themselves and letters press the keys
		// tagged with them: C, E and A in these tests.
		for (char c : tags.toCharArray()) {
			key(k, c).performClick();
		}
	}

	static View key(KeypadActivity k, char tag) {
		return k.getWindow().getDecorView().findViewWithTag(String.valueOf(tag));
	}

	static String digits(KeypadActivity k) {
		// Keeps only digits and +, so any formatting of the shown number does not affect
		// comparisons.
		return ((TextView) k.findViewById(R.id.txtNumber)).getText().toString().replaceAll("[^0-9+]", "");
	}

	/** The friend's app answers the relayed 3001 with its call id and RT rt. */
	void friendAnswers(int rt) throws Exception {
		// The first frame friend receives must be the call request from me.
		TestEnv.waitFor(() -> !friend.received().isEmpty());
		SesData req = friend.received().get(0);
		assertEquals("me 7001", req.getBodyString("SI") + " " + req.getBodyString("SN"));
		// CA is echoed from the request; RT is the answer, 0 in most tests and -3 in the busy
		// case.
		friend.reply(req, "SI", "me", "SN", "7001", "DI", "friend", "DN", "7002", "CA", req.getBodyString("CA"), "RT", rt);
	}

	static String calllog(String sql) {
		return rows(FdrApplication.getReadableDatabase().rawQuery(sql, null));
	}

	static String rows(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Columns are joined by commas and each row ends with ';', so a query becomes one
			// comparable string; a null column prints as "null".
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
		}
		c.close();
		return sb.toString();
	}

	@Test
	public void keypadCallsAppUserForFree() throws Exception {
		FdrMainActivity main = login();
		// Tab 2 holds the keypad; idle lets the tab's activity be created before it is fetched.
		main.getTabHost().setCurrentTab(2);
		TestEnv.idle();
		KeypadActivity keypad = (KeypadActivity) main.getLocalActivityManager().getCurrentActivity();
		// C places the call; the in-call screen comes only after the app has heard back from the
		// server.
		press(keypad, "01033334444C");
		// The in-call screen starts asynchronously, so the test polls for the started intent
		// before open builds it.
		TestEnv.waitFor(() -> shadowOf(TestEnv.app()).peekNextStartedActivity() != null);
		InCallActivity in = TestEnv.open();
		// The dialed number has been resolved to the app user friend.
		assertEquals("friend", in.getIntent().getStringExtra("CALLEE_FDR_ID"));
		friendAnswers(0);
		TestEnv.waitFor(() -> CallManager.service.getCalls().length > 0);
		SipCallSession call = CallManager.service.getCalls()[0];
		assertTrue(call.getRemoteContact().startsWith("<sip:7002@"));
		// Only the connecting view shows until the far end answers, and the typed number has
		// already been cleared.
		assertEquals(View.VISIBLE, in.findViewById(R.id.layConnectingInfo).getVisibility());
		assertEquals("", digits(keypad));

		// 180 then 200 from the far end, ringing then answered, which switches the screen to the
		// talking view.
		TestEnv.sip.remote(call.getCallId(), 180);
		TestEnv.sip.remote(call.getCallId(), 200);
		TestEnv.idle();
		assertEquals(View.VISIBLE, in.findViewById(R.id.layTalkingInfo).getVisibility());
		// Mute, speaker, the dial pad and the 5 key are pressed in turn; mute is checked on the
		// SIP service's AudioManager.
		in.findViewById(R.id.chkMute).performClick();
		in.findViewById(R.id.chkSpeaker).performClick();
		in.findViewById(R.id.chkKeypad).performClick();
		in.findViewById(R.id.button5).performClick();
		assertTrue(((AudioManager) TestEnv.sip.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
		assertTrue(in.audioManager.isSpeakerphoneOn());
		assertEquals(View.VISIBLE, in.findViewById(R.id.layDialpad).getVisibility());
		// The info text comes from the SIP service and already counts one transmitted packet.
		assertTrue(CallManager.service.showCallInfosDialog(call.getCallId()).contains("TX total 1pkt"));

		in.findViewById(R.id.btnHangup).performClick();
		TestEnv.idle();
		assertEquals(SipCallSession.DISCONNECTED, call.getCallState());
		// the friend found by 1041 has no number: an app-only row, outgoing
		assertEquals("friend,0,2;", calllog("select fdr_id, calllog_id, type from fdr_calllog"));
	}

	@Test
	public void keypadKeysAndPaidCall() throws Exception {
		login();
		KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
		press(keypad, "C"); // an empty number calls nobody
		// E removes the last digit, leaving 021.
		press(keypad, "0212");
		press(keypad, "E");
		assertEquals("021", digits(keypad));
		// A long press on E clears the number, and a long press on 0 enters +.
		key(keypad, 'E').performLongClick();
		key(keypad, '0').performLongClick();
		assertEquals("+", digits(keypad));
		// A opens the system contact insert screen with the current number as its phone.
		press(keypad, "A");
		Intent add = shadowOf(keypad).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("+", add.getCharSequenceExtra(ContactsContract.Intents.Insert.PHONE).toString());

		// Cleared again before dialing a number that leads to the paid-call prompt.
		key(keypad, 'E').performLongClick();
		press(keypad, "0212345678C");
		// The prompt appears only after the server has answered, so the test polls for a dialog
		// with the paid-call message.
		TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && FdrUtil.getString(R.string.PHONE_MSG_PAID_CALL)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idle();
		Intent dial = shadowOf(keypad).getNextStartedActivity();
		// Accepting the prompt hands the number to the system dialer as ACTION_CALL with a tel:
		// uri.
		assertEquals(Intent.ACTION_CALL + " tel:0212345678", dial.getAction() + " " + dial.getDataString());
		ArrayList<String> sent = new ArrayList<>();
		for (SesData d : SesServer.received("me")) sent.add(d.getType() + "");
		// Exactly one 1041 frame reached the server during the whole test.
		assertEquals(1, sent.stream().filter("1041"::equals).count());
	}

	@Test
	public void chatRoomCallToBusyFriend() throws Exception {
		login();
		// friend is stored as a friend before the chat room is opened with it.
		ContactsManager.addFriend("friend", FdrApplication.getWritableDatabase());
		ArrayList<String> ids = new ArrayList<>();
		ids.add("friend");
		Message3Activity room = Robolectric.buildActivity(Message3Activity.class,
				new Intent(TestEnv.app(), Message3Activity.class).putStringArrayListExtra("selected_fdr_ids", ids)).setup().get();
		TestEnv.idle();
		// Earlier started activities are discarded, so open picks up the in-call screen that the
		// button starts.
		shadowOf(TestEnv.app()).clearNextStartedActivities();
		room.findViewById(R.id.btnFreeCall).performClick();
		InCallActivity in = TestEnv.open();
		Uri tone = Uri.parse("android.resource://com.miritor/" + 0x7f040000);
		// The tone's uri is registered with ShadowMediaPlayer as 1000 ms long, so the player can
		// prepare and report playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestEnv.app(), tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// With RT -3 the app plays the tone, places no SIP call, and closes after QUIT_DELAY_MSEC.
		friendAnswers(-3);
		TestEnv.waitFor(() -> in.mp != null && in.mp.isPlaying());
		assertEquals(0, CallManager.service.getCalls().length);
		// idleFor moves the looper clock on by the quit delay, so the delayed finish runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AInCallActivity2.QUIT_DELAY_MSEC));
		assertTrue(in.isFinishing());
	}

	/** The friend's number in the address book; the Friends tab syncs it once allowed. */
	static Friends1Activity friendInAddressBook(FdrMainActivity main) throws Exception {
		TestEnv.contacts.addContact("Friend", "01033334444", Phone.TYPE_MOBILE);
		main.getTabHost().setCurrentTab(1);
		// Opening tab 1 shows a dialog; its positive button allows the address-book sync.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls the friends table until friend has the synced number.
		TestEnv.waitFor(() -> calllog("select number from fdr_friends where fdr_id = 'friend'").equals("01033334444;"));
		return (Friends1Activity) main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void friendRowCallsFriend() throws Exception {
		Friends1Activity friends = friendInAddressBook(login());
		ListView list = friends.findViewById(R.id.friend_index_list);
		// The list fills asynchronously; a single row means friend has arrived.
		TestEnv.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(TestEnv.app()).clearNextStartedActivities();
		// getView builds the row directly, and its btnMiritor button starts the in-call screen.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnMiritor).performClick();
		InCallActivity in = TestEnv.open();
		assertEquals("Friend", ((TextView) in.findViewById(R.id.txtName)).getText().toString());
		friendAnswers(0);
		TestEnv.waitFor(() -> CallManager.service.getCalls().length > 0);
		assertTrue(CallManager.service.getCalls()[0].getRemoteContact().startsWith("<sip:7002@"));
	}

	/** The friend's 3001 call request to "me", on its own thread; the reply goes to answer[0]. */
	Thread callMe(SesData[] answer) {
		// request blocks until the app replies, so it runs on its own thread while the test keeps
		// running the main looper.
		Thread caller = new Thread(() -> {
			try {
				// CA is the account's reg_uri with its first four characters dropped.
				answer[0] = friend.request(3001, "SI", "friend", "SN", "7002", "SM", "Friend", "DI", "me", "CA", CallManager.service.getAccount().reg_uri.substring(4));
			} catch (Exception e) {
			}
		});
		caller.start();
		return caller;
	}

	@Test
	public void incomingCallAcceptedThenRefusedAsBusy() throws Exception {
		friendInAddressBook(login());

		SesData[] answer = new SesData[1];
		Thread caller = callMe(answer);
		// The caller thread ends once the reply has arrived.
		TestEnv.waitFor(() -> !caller.isAlive());
		// RT 0 accepts the call, and DN carries my call id, 7001.
		assertEquals("0 7001", answer[0].getRT() + " " + answer[0].getBodyString("DN"));
		// The far end's SIP INVITE then comes from 7002; its call id is kept for the hang-up.
		int callId = TestEnv.sip.remoteInvite("7002");
		InCallActivity in = TestEnv.open();
		assertEquals(View.VISIBLE, in.findViewById(R.id.layButtonIncom).getVisibility());
		assertEquals("Friend", ((TextView) in.findViewById(R.id.txtName)).getText().toString());
		in.findViewById(R.id.btnAnswer).performClick();
		TestEnv.idle();
		assertEquals(View.VISIBLE, in.findViewById(R.id.layTalkingInfo).getVisibility());

		// A second 3001 during the call is answered at once with -3.
		SesData busy = friend.request(3001, "SI", "friend", "SN", "7002", "SM", "Friend", "DI", "me", "CA", "x");
		assertEquals(-3, busy.getRT());
		TestEnv.sip.remote(callId, 200); // the friend hangs up
		TestEnv.idle();
		// The refused call leaves a message from friend with the S2 text.
		assertEquals(FdrUtil.getString(R.string.S2) + ";", calllog("select msg_str from fdr_msg where from_id = 'friend'"));
		Cursor c = TestEnv.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "_id", "number", "type" }, null, null, "_id");
		// System log rows in id order: the refused call as missed (3), then the answered one as
		// incoming (1); fdr_calllog links both to friend by those ids.
		assertEquals("1,01033334444,3;2,01033334444,1;", rows(c));
		assertEquals("friend,1;friend,2;", calllog("select fdr_id, calllog_id from fdr_calllog order by _id"));
	}

	@Test
	public void incomingCallAfterTheSipStopIsAnswered() throws Exception {
		login();
		// With SIP stopped, an incoming 3001 must still be answered without any thread crashing.
		CallManager.stopSip();
		Throwable[] crash = new Throwable[1];
		// A default handler records a crash on any thread, so a failure on the app's side fails
		// the test here.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		SesData[] answer = new SesData[1];
		Thread caller = callMe(answer);
		TestEnv.waitFor(() -> crash[0] != null || !caller.isAlive());
		// Reset so later tests get the default handling back.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
		assertEquals(0, answer[0].getRT());
	}
}
