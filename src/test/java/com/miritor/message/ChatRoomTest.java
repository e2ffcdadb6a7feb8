/*
 * Drives group chat and attachments against the server. loginWithTwoFriends and openRoomWithFriend
 * prepare a logged-in user, and png writes image files of a chosen size. The tests create a group
 * from the friend picker and cover filtering while the picker loads, the room menu, photo send,
 * download, save and retry, upload cancel, the size limit, video and voice attachments, a cut
 * download being fetched again, and the video player's surface lifecycle. Sent requests are read
 * with TestEnv.sent, and database rows with ChatTest.q, which gives columns joined by "|" and rows
 * ended by ";".
 */
package com.miritor.message;

import static com.miritor.TestEnv.sent;
import static com.miritor.message.ChatTest.last;
import static com.miritor.message.ChatTest.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.ImagePreviewer;
import com.miritor.cmn.ses.AttachManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import stub.SesClient;

/** Group rooms and attachments, with "friend" (and for a new group "third") on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
		// ChatTest.freshProcess runs after TestEnv.stop, so state from this test does not carry
		// into the next one.
		ChatTest.freshProcess();
	}

	/** Like TestEnv.login, on a server that also has the account "third"; both are in the address book. */
	static FdrMainActivity loginWithTwoFriends() throws Exception {
		FdrMainActivity main = (FdrMainActivity) TestEnv.login();
		TestEnv.contacts.addContact("Friend", "010-3333-4444", Phone.TYPE_MOBILE);
		TestEnv.contacts.addContact("Third", "010-9999-0000", Phone.TYPE_MOBILE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both accounts must be synced as friends with flag 0 before a test uses them.
		TestEnv.waitFor(() -> q("select fdr_id, flag from fdr_friends order by fdr_id").equals("friend|0;third|0;"));
		return main;
	}

	/** A 1:1 room with the friend, opened as the friend picker opens it. */
	static Message3Activity openRoomWithFriend() throws Exception {
		ChatTest.loginWithFriend("Friend");
		Intent intent = new Intent(TestEnv.app(), Message3Activity.class)
				.putStringArrayListExtra("selected_fdr_ids", new ArrayList<>(Arrays.asList("friend")));
		// The picker passes the selected fdr ids as a string list extra, and this builds the chat
		// screen from the same intent.
		Message3Activity chat = Robolectric.buildActivity(Message3Activity.class, intent).setup().get();
		TestEnv.idle();
		return chat;
	}

	/**
	 * A size above zero sets the file's length to that many bytes, padding or cutting the 40x30
	 * PNG, so size checks see exactly that. A size of 0 keeps the PNG as written.
	 */
	static File png(File dir, String name, int size) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		if (size > 0) try (RandomAccessFile f = new RandomAccessFile(file, "rw")) { f.setLength(size); }
		return file;
	}

	static ListView messages(Message3Activity chat) {
		return chat.findViewById(R.id.lstList);
	}

	@Test
	public void pickTwoFriendsCreatesGroupSendAndReceive() throws Exception {
		FdrMainActivity main = loginWithTwoFriends();
		// Marks Friend as a favourite directly in the database, so the picker lists Friend under
		// the star group.
		com.miritor.FdrApplication.getWritableDatabase().execSQL("update fdr_contacts set is_favor = 1 where display_name = 'Friend'");
		main.startActivity(new Intent(main, Message2Activity.class));
		Message2Activity picker = TestEnv.open();
		ExpandableListView friends = picker.findViewById(R.id.lstFriendIndexes);
		ExpandableListAdapter a = friends.getExpandableListAdapter();
		TestEnv.waitFor(() -> a.getGroupCount() == 2);
		// the favourite under the star only, the others by initial; the index strip jumps to a group
		assertEquals("★T", "" + a.getGroup(0) + a.getGroup(1));
		ListView strip = picker.findViewById(R.id.lstFriendScroll);
		// Clicking the second strip entry jumps to group T and shows that letter in the index
		// character view.
		strip.getAdapter().getView(1, null, strip).findViewById(R.id.friend_scroll_index).performClick();
		assertEquals("T", ((TextView) picker.findViewById(R.id.txtFriendIndexChar)).getText().toString());
		((TextView) picker.findViewById(R.id.edtFilter)).setText("9999");
		TestEnv.waitFor(() -> a.getGroupCount() == 1 && a.getGroup(0).equals('T'));
		a.getChildView(0, 0, true, null, friends).performClick();
		((TextView) picker.findViewById(R.id.edtFilter)).setText("");
		TestEnv.waitFor(() -> a.getGroupCount() == 2);
		// the friend checked under the filter is still shown checked
		assertTrue(((CheckBox) a.getChildView(1, 0, true, null, friends).findViewById(R.id.chkSelect)).isChecked());
		// Group 0, child 0 is Friend under the star. With both friends checked, OK creates a
		// group.
		a.getChildView(0, 0, true, null, friends).performClick();
		picker.findViewById(R.id.btnOk).performClick();

		Message3Activity chat = TestEnv.open();
		// A group room stores type G and its members other than me joined by "^". The 2011
		// request's FL also lists me, last.
		TestEnv.waitFor(() -> q("select type, members from fdr_chatroom").equals("G|friend^third;"));
		String gi = q("select group_id from fdr_chatroom").replace(";", "");
		assertEquals("[\"friend\",\"third\",\"me\"]", sent(2011).getBodyArray("FL").toString());
		// The title names the first member and counts three people, me included.
		assertEquals(chat.getString(R.string.MESSAGES_GROUP_TITLE_WITH_COUNT, "Friend", 3),
				((TextView) chat.findViewById(R.id.txtTitle)).getText().toString());

		((TextView) chat.findViewById(R.id.edtMsg)).setText("hello all");
		chat.findViewById(R.id.btnSend).performClick();
		TestEnv.waitFor(() -> q("select status from fdr_msg where gbn=1").equals("1;"));
		assertEquals(gi, sent(4031).getBodyString("GI"));

		SesClient friend = new SesClient("friend", "friendpass");
		// A 4031 from the friend with the same GI is stored as gbn 2 and shown as the room's
		// second message.
		friend.request(4031, "GI", gi, "MT", "M", "MS", "hello from friend");
		TestEnv.waitFor(() -> q("select msg_str from fdr_msg where gbn=2").equals("hello from friend;"));
		TestEnv.waitFor(() -> messages(chat).getAdapter().getCount() == 2);
		friend.close();
	}

	@Test
	public void filterTypedWhileTheListLoads() throws Exception {
		FdrMainActivity main = loginWithTwoFriends();
		SQLiteDatabase db = com.miritor.FdrApplication.getWritableDatabase();
		db.execSQL("update fdr_contacts set is_favor = 1 where display_name = 'Friend'");
		// The open transaction on this thread holds the database, so the picker's first load waits
		// for it. The wait on the thread stack then proves the filter is typed while that load
		// runs.
		db.beginTransaction(); // a slow database: the first list waits for it
		main.startActivity(new Intent(main, Message2Activity.class));
		Message2Activity picker = TestEnv.open();
		TestEnv.waitFor(() -> TestEnv.inThread(stack -> stack.contains("FriendTask.doInBackground")));
		TextView filter = picker.findViewById(R.id.edtFilter);
		filter.setText("i");
		db.endTransaction();
		ExpandableListAdapter a = ((ExpandableListView) picker.findViewById(R.id.lstFriendIndexes)).getExpandableListAdapter();
		TestEnv.waitFor(() -> a.getGroupCount() > 0);
		// The first list and the filtered one must not both land in the adapter, so each group
		// appears once.
		assertEquals("FT", groups(a)); // each group once, none left from the first list

		// the index strip keeps what it shows while the next list loads
		ListView strip = picker.findViewById(R.id.lstFriendScroll);
		android.view.View letter = strip.getAdapter().getView(1, null, strip).findViewById(R.id.friend_scroll_index);
		db.beginTransaction();
		filter.setText("9999");
		// A second held load: the picker's groups are empty and the task is in doInBackground when
		// the strip letter is clicked.
		TestEnv.waitFor(() -> picker.groups.isEmpty() && TestEnv.inThread(stack -> stack.contains("FriendTask.doInBackground")));
		letter.performClick();
		assertEquals("T", ((TextView) picker.findViewById(R.id.txtFriendIndexChar)).getText().toString());
		db.endTransaction();
		// Once the transaction ends, the filtered load leaves only group T.
		TestEnv.waitFor(() -> groups(a).equals("T"));
	}

	/**
	 * Concatenates every group head in order, such as "FT"; the groups are the characters from the
	 * index.
	 */
	static String groups(ExpandableListAdapter a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getGroupCount(); i++) sb.append(a.getGroup(i));
		return sb.toString();
	}

	@Test
	public void groupInviteAlertToggleAddAndLeave() throws Exception {
		loginWithTwoFriends();
		SesClient friend = new SesClient("friend", "friendpass");
		// The friend creates a group with me through 2011, and the reply body carries the group id
		// that the room is stored under.
		String gi = friend.request(2011, "FL", Arrays.asList("friend", "me")).getBodyString("GI");
		TestEnv.waitFor(() -> q("select group_id, type from fdr_chatroom").equals(gi + "|G;"));
		// the notice names the invited member by name (FM), not by number
		TestEnv.waitFor(() -> q("select gbn, msg_str from fdr_msg").equals("3|" + TestEnv.app().getString(R.string.MESSAGES_MSG_INVITE, "Friend", "Me") + ";"));

		Message3Activity chat = Robolectric.buildActivity(Message3Activity.class,
				new Intent().setData(Uri.parse(q("select room_id from fdr_chatroom").replace(";", "")))).setup().get();
		shadowOf(chat).clickMenuItem(R.id.mnuOffMsgPush);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Turning push off after confirmation stores push_alert 0 and sends 2091 with PV 1.
		TestEnv.waitFor(() -> q("select push_alert from fdr_chatroom").equals("0;"));
		assertEquals(1, sent(2091).getBodyInt("PV"));

		// add a member (2031) through the picker
		shadowOf(chat).clickMenuItem(R.id.mnuAddChater);
		Message2Activity picker = Robolectric.buildActivity(Message2Activity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		ExpandableListView friends = picker.findViewById(R.id.lstFriendIndexes);
		TestEnv.waitFor(() -> friends.getExpandableListAdapter().getGroupCount() == 2);
		// Child 0 of group 1 is Third, the one friend not yet in the room.
		friends.getExpandableListAdapter().getChildView(1, 0, true, null, friends).performClick();
		picker.findViewById(R.id.btnOk).performClick();
		TestEnv.waitFor(picker::isFinishing);
		assertEquals("[\"third\"]", sent(2031).getBodyArray("FL").toString());
		// member_count stays 2 because members holds only the other members, now friend and third.
		assertEquals("G|friend^third|2;", q("select type, members, member_count from fdr_chatroom"));

		shadowOf(chat).clickMenuItem(R.id.mnuQuitChatroom);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Leaving sends 2051 with the group id and deletes the room row locally.
		TestEnv.waitFor(chat::isFinishing);
		assertEquals(gi, sent(2051).getBodyString("GI"));
		assertEquals("", q("select * from fdr_chatroom"));
		// the friend is told I left
		assertEquals(gi, new org.json.JSONObject(friend.request(4021, "MI", "").getBodyText()).getString("GI"));
		friend.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoUploadSendViewSaveAndRetry() throws Exception {
		Message3Activity chat = openRoomWithFriend();
		Uri photo = Uri.fromFile(png(chat.getCacheDir(), "photo.png", 0));
		// Request 303 brings back the picked photo, and the chat opens ImagePreviewer. The
		// previewer's OK result is then handed back as request 3, which starts the upload.
		chat.onActivityResult(303, Activity.RESULT_OK, new Intent().setData(photo));
		ImagePreviewer previewer = Robolectric.buildActivity(ImagePreviewer.class,
				shadowOf(chat).getNextStartedActivity()).setup().get();
		previewer.findViewById(R.id.btnOk).performClick();
		chat.onActivityResult(3, shadowOf(previewer).getResultCode(), shadowOf(previewer).getResultIntent());
		TestEnv.waitFor(() -> q("select msg_type, status from fdr_msg").equals("P|1;"));
		String ms = sent(4001).getBodyString("MS");
		assertEquals("P", sent(4001).getBodyString("MT"));
		// MS is a version, the uploaded file's URL and its thumbnail's URL, separated by "|".
		assertTrue(ms, ms.matches("1\\.0\\|https://img\\.uploads\\.example/files/\\d+_photo\\.png\\|https://img\\.uploads\\.example/files/thumb_\\d+_photo\\.png"));

		// the friend sends it back; tapping it downloads it from the file server into the viewer
		SesClient friend = new SesClient("friend", "friendpass");
		friend.request(4001, "FI", "me", "MT", "P", "MS", ms);
		TestEnv.waitFor(() -> messages(chat).getAdapter().getCount() == 2);
		// Deletes the cached copy under the msg folder, named by the URL's last path segment, so
		// the tap has to download the file again.
		new File(com.miritor.cmn.FdrManager.cacheRootDir + "/msg/" + ms.split("\\|")[1].replaceAll("^.*/", "")).delete();
		messages(chat).getAdapter().getView(1, null, messages(chat)).findViewById(R.id.imgAttachRecv).performClick();
		TestEnv.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertTrue(new File(view.getStringExtra("msg_attach")).length() > 0);
		MessageAttach viewer = Robolectric.buildActivity(MessageAttach.class, view).setup().get();
		viewer.findViewById(R.id.btnSave).performClick();
		// Saving hands exactly one path to the media scanner and writes the file, under its own
		// name, into the viewer's destPath.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().size() == 1);
		assertTrue(new File(viewer.destPath, new File(view.getStringExtra("msg_attach")).getName()).exists());

		// a long press on the thumbnail offers the forward menu and does not also open the viewer
		TestEnv.waitFor(() -> messages(chat).getChildCount() == 2);
		android.view.View thumb = messages(chat).getChildAt(1).findViewById(R.id.imgAttachRecv);
		// Holds the touch down for one second of looper time before the up event, which gives a
		// long press and not a tap.
		long t = SystemClock.uptimeMillis();
		thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		thumb.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		TestEnv.idle();
		assertEquals(chat.attachMenuDialog, ShadowDialog.getLatestDialog());

		// a failed photo is retried as a photo
		com.miritor.FdrApplication.getWritableDatabase().execSQL("update fdr_msg set status = -1 where gbn = 1");
		String mine = q("select msg_id from fdr_msg where gbn=1").replace(";", "");
		for (int i = 0; i < 2; i++) {
			// Clicking the error icon whose tag is my message's id picks that message as the retry
			// target. The retry is then chosen from the context menu through the MSG_RESEND group.
			android.view.View error = messages(chat).getAdapter().getView(i, null, messages(chat)).findViewById(R.id.imgError);
			if (mine.equals(error.getTag())) error.performClick();
		}
		RoboMenuItem retry = new RoboMenuItem(0);
		retry.setGroupId(chat.MSG_RESEND);
		chat.onContextItemSelected(retry);
		TestEnv.waitFor(() -> q("select status from fdr_msg where gbn=1").equals("1;"));
		assertEquals("P", sent(4001).getBodyString("MT"));
		// The retry sends the same MS as before, so the photo is not uploaded a second time.
		assertEquals(ms, sent(4001).getBodyString("MS"));
		friend.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void uploadShowsProgressBarAndCancelDropsIt() throws Exception {
		Message3Activity chat = openRoomWithFriend();
		chat.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(chat.getCacheDir(), "a.png", 0))));
		// the list's reload is queued before the upload, so its result comes first: take the looper's tasks one by one
		for (int i = 0; i < 1000 && messages(chat).getAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		android.view.View row = messages(chat).getAdapter().getView(0, null, messages(chat));
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.laySendBar2).getVisibility());
		row.findViewById(R.id.btnUploadCancel).performClick();
		TestEnv.waitFor(() -> q("select * from fdr_msg").isEmpty() && messages(chat).getAdapter().getCount() == 0);
		// The wait and idle give a cancelled upload time to finish on its own. No 4001 request may
		// follow.
		Thread.sleep(1000);
		TestEnv.idle();
		assertEquals(null, sent(4001));
	}

	@Test
	public void oversizedPhotoIsRefused() throws Exception {
		Message3Activity chat = openRoomWithFriend();
		// A 3 MiB file is over the limit. The toast names 2 as the limit and no message row is
		// written.
		chat.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(chat.getCacheDir(), "big.png", 3 * 1024 * 1024))));
		assertEquals(chat.getString(R.string.MAX_IMAGE_SIZE_EXCEED, 2), ShadowToast.getTextOfLatestToast());
		assertEquals("", q("select * from fdr_msg"));
	}

	@Test
	public void pickedVideoIsUploadedSentAndShown() throws Exception {
		Message3Activity chat = openRoomWithFriend();
		// the gallery's video: a device file in the media provider
		File clip = new File(chat.getCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[4096]);
		ContentValues values = new ContentValues();
		values.put("_data", clip.getPath());
		values.put("mime_type", "video/mp4");
		// Registers the file in the media provider, so the picked URI resolves to a path and a
		// video MIME type.
		Uri video = chat.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

		chat.findViewById(R.id.btnAttach).performClick();
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 0); // select a video
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK + " video/*", pick.getAction() + " " + pick.getType());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
		TestEnv.waitFor(() -> q("select msg_type, status from fdr_msg").equals("V|1;"));
		assertEquals("V", sent(4001).getBodyString("MT"));
		assertTrue(sent(4001).getBodyString("MS").contains("_clip.mp4|"));
		android.widget.ImageView shown = messages(chat).getAdapter().getView(0, null, messages(chat)).findViewById(R.id.imgAttachSend);
		// A sent video row shows the movie icon instead of a thumbnail.
		assertEquals(R.drawable.icon_movie, shadowOf(shown.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void voiceRecorderRecordsAndHandsBackTheFile() throws Exception {
		Message3Activity chat = openRoomWithFriend();
		chat.findViewById(R.id.btnAttach).performClick();
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0); // record voice
		// in a zone half an hour off UTC the lengths shown are still minutes and seconds
		TimeZone zone = TimeZone.getDefault();
		// The default zone is switched to one half an hour off UTC while the duration labels are
		// read, then put back after the 00:03 check.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		FdrRecorder rec = Robolectric.buildActivity(FdrRecorder.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("-00:40", ((TextView) rec.findViewById(R.id.txtDuration)).getText().toString());
		// a call the player's state does not allow fails as on a device
		shadowOf(rec.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		rec.findViewById(R.id.btnRecord).performClick();
		TestEnv.waitFor(() -> shadowOf(rec.recorder).getState() == org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING);
		// the microphone's bytes and the clip's length: the recorder and player stand-ins make none
		File voice = new File(rec.filePath + rec.fileName);
		Files.write(voice.toPath(), new byte[2048]);
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(voice.getPath()),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		rec.findViewById(R.id.btnRecord).performClick(); // stop: ready to play back
		assertEquals("00:03", ((TextView) rec.findViewById(R.id.txtDuration)).getText().toString());
		TimeZone.setDefault(zone);
		// dragged, then played; a drag while playing sets the clock to the new position
		SeekBar bar = rec.findViewById(R.id.barPlay);
		// One drag before playing and one while playing. The chronometer must then show about 1000
		// ms, within 500.
		drag(bar, 2000);
		rec.findViewById(R.id.btnRecord).performClick();
		TestEnv.waitFor(() -> rec.player.isPlaying());
		drag(bar, 1000);
		// (the host's clock stands still unless something sleeps on it)
		assertEquals(1000, rec.chronometerTime(), 500);
		rec.findViewById(R.id.btnSend).performClick();
		assertEquals(voice.getPath(), shadowOf(rec).getResultIntent().getDataString());
		assertTrue(rec.isFinishing() && voice.exists());
	}

	/**
	 * The start, progress and stop calls go through the seek bar's listener, as a user's drag
	 * would.
	 */
	static void drag(SeekBar bar, int position) {
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(position);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void recordedVoiceIsUploadedAndSent() throws Exception {
		Message3Activity chat = openRoomWithFriend();
		File voice = new File(chat.getCacheDir(), "fdr_voice_1.m4a");
		Files.write(voice.toPath(), new byte[2048]);
		// FdrRecorder's answer to request 305: the recorded file's path
		chat.onActivityResult(305, Activity.RESULT_OK, new Intent().setData(Uri.parse(voice.getPath())));
		TestEnv.waitFor(() -> q("select msg_type, status from fdr_msg").equals("I|1;"));
		assertEquals("I", sent(4001).getBodyString("MT"));
		assertTrue(sent(4001).getBodyString("MS").contains("_fdr_voice_1.m4a|"));
	}
	/** A download cut off partway leaves no file behind, so the next try fetches the whole file (message files and server paths alike). */
	@Test
	public void cutDownloadIsFetchedAgain() throws Exception {
		TestEnv.start();
		FdrManager.initFdr(TestEnv.app());
		byte[] photo = Files.readAllBytes(png(TestEnv.app().getCacheDir(), "whole.png", 4000).toPath());
		ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
		String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/files/";
		// A message file is cached under msg by its name, while a server path is cached under the
		// cache root followed by the whole URL.
		String[] cached = { FdrManager.cacheRootDir + "/msg/cut.png", FdrManager.cacheRootDir + url + "cut2.png" };
		Thread files = new Thread(() -> {
			for (int i = 0; i < 4; i++) try (Socket s = server.accept()) {
				java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
				// Reads the request headers up to the blank line before answering. Any failure is
				// swallowed, so the thread still serves up to four connections.
				while (!request.readLine().isEmpty()) { }
				s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + photo.length + "\r\n\r\n").getBytes());
				// the first try of each ends halfway: the message file's by a reset once the file is begun, the other's by a close
				s.getOutputStream().write(photo, 0, i % 2 == 0 ? photo.length / 2 : photo.length);
				s.getOutputStream().flush();
				if (i == 0) {
					for (int t = 0; t < 500 && !new File(cached[0]).exists(); t++) Thread.sleep(10);
					// After the first half is sent, the thread waits up to five seconds for the
					// partial file to appear. A linger time of 0 then makes the close a reset.
					s.setSoLinger(true, 0);
				}
			} catch (Exception e) { }
		});
		files.setDaemon(true);
		files.start();
		AttachManager attach = AttachManager.getInstance();
		// cacheMsgFile returns "" when the download fails and the cached path when it succeeds.
		// getLocalPath returns null and then the path. Each file's length is checked to be whole.
		assertEquals("", attach.cacheMsgFile(url + "cut.png"));
		assertEquals(cached[0], attach.cacheMsgFile(url + "cut.png"));
		assertEquals(photo.length, new File(cached[0]).length());
		assertEquals(null, attach.getLocalPath(url + "cut2.png"));
		assertEquals(cached[1], attach.getLocalPath(url + "cut2.png"));
		assertEquals(photo.length, new File(cached[1]).length());
		server.close();
	}

	@Test
	public void videoStopsWithItsSurfaceAndPlaysAgainWhenItComesBack() throws Exception {
		TestEnv.login();
		File clip = new File(com.miritor.cmn.FdrManager.cacheRootDir, "clip.mp4");
		Files.write(clip.toPath(), new byte[4096]);
		// Every media source reports a length of 5000 ms, so the player can prepare the empty
		// clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		int[] destroyed = {0};
		// Counts every activity destroyed in the app, so the end can check that the viewer was not
		// destroyed.
		TestEnv.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity a) { destroyed[0]++; }
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		});
		MessageAttach viewer = Robolectric.buildActivity(MessageAttach.class,
				new Intent().putExtra("msg_attach", clip.getPath()).putExtra("msg_type", "V")).setup().get();
		// a call the player's state does not allow fails as on a device
		shadowOf(viewer.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// A new surface starts playback.
		viewer.surfaceCreated(viewer.sHolder);
		assertTrue(viewer.mp.isPlaying());
		// to the background: the surface goes; a touch meanwhile shows the controller, which reads the player
		viewer.surfaceDestroyed(viewer.sHolder);
		// With the surface gone, a touch shows the controller, which reads the player's state
		// while it is stopped.
		viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		TestEnv.idle();
		// back: the surface comes again and the video plays; the screen and its file stay, not destroyed
		viewer.surfaceCreated(viewer.sHolder);
		assertTrue(viewer.mp.isPlaying() && !viewer.isFinishing() && clip.exists());
		assertEquals(0, destroyed[0]);
	}
}
