/*
 * Drives the alert settings screen as the logged-in user "me", then checks that a message sent by
 * a second client yields a notification that obeys those settings. setUp starts the environment,
 * logs in, and seeds the internal audio store with two tones so the tone chooser has rows to
 * offer. It then builds ConfigAlert and keeps its settings list. The tests tap rows by position
 * through check, wait until each change reaches the config database, and then call message. That
 * helper has "friend" send a message and returns the notification the app posted under id 999.
 */
package com.miritor.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrConfig.ConfigKey;
import com.miritor.cmn.FdrConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.SesClient;

/** The alert settings, then a message from "friend" through the notification path. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	ConfigAlert alert;
	/**
	 * Content URI of the inserted notification tone. Once that tone is chosen, it must come back
	 * both as the saved config value and as the notification's sound.
	 */
	Uri ping;
	/**
	 * Settings list whose rows the tests address by position. Row 1 chooses the tone and row 2 is
	 * the preview. Rows 5 and 6 together set the vibrate and ring modes.
	 */
	ListView list;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		ProfileTest.login();
		// the device's sound list: a ringtone, and one notification tone it can play
		ContentValues values = new ContentValues();
		values.put("title", "Bell");
		values.put("mime_type", "audio/ogg");
		values.put("is_ringtone", 1);
		// Bell is flagged only as a ringtone. The test picks item 0 of the tone dialog and expects
		// Ping, so Bell must not be listed ahead of Ping there.
		TestEnv.app().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
		// The same ContentValues are reused, so Ping keeps the audio/ogg type, and is_ringtone has
		// to be overwritten with 0 explicitly.
		values.put("title", "Ping");
		values.put("is_ringtone", 0);
		values.put("is_notification", 1);
		ping = TestEnv.app().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
		// ShadowMediaPlayer refuses a data source it has no media info for, so without this line,
		// playing the chosen tone would fail inside the dialog.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestEnv.app(), ping), new ShadowMediaPlayer.MediaInfo());
		alert = Robolectric.buildActivity(ConfigAlert.class).setup().get();
		list = (ListView) alert.findViewById(R.id.config_alert_list);
	}

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	@Test
	public void messageToneSoundAndVibrationAreObeyedByTheNotification() throws Exception {
		// Row 1 opens the tone chooser. Item 0 (Ping) is selected, and the positive button saves
		// the choice.
		check(1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the queued save run on the main looper before the config is read.
		TestEnv.idle();
		assertEquals(ping.toString(), ProfileTest.cfg(ConfigKey.MsgRingtone));
		// Populating the list again redraws its rows, so row 1's content text shows the newly
		// chosen tone's title.
		shadowOf(list).populateItems();
		assertEquals("Ping", ((TextView) list.getChildAt(1).findViewById(R.id.config_alert_content)).getText().toString());
		check(5);
		check(6);
		// Both switches are saved asynchronously, so one wait covers both values reaching "Y".
		TestEnv.waitFor(() -> ProfileTest.cfg(ConfigKey.MsgVibrateMode).equals("Y") && ProfileTest.cfg(ConfigKey.MsgRingMode).equals("Y"));

		Notification n = message("ring");
		assertEquals(ping, n.sound);
		assertArrayEquals(FdrConst.VIBRATE_PATTERN, n.vibrate);
	}

	@Test
	public void previewIsSavedOnTheServerAndShowsTheText() throws Exception {
		// Row 2 turns the preview on. The saved setting must appear both in the config and in the
		// request of type 1101 as PV = 1.
		check(2);
		TestEnv.waitFor(() -> ProfileTest.cfg(ConfigKey.Preview).equals("Y"));
		assertEquals(1, TestEnv.sent(1101).getBodyInt("PV"));
		// Only the end of the ticker is checked, because the text placed before the message body
		// is not fixed by this test.
		assertTrue(message("see me").tickerText.toString().endsWith("see me"));
	}

	/** Taps the check box of the row. */
	void check(int row) {
		// The list is populated on every call so that getChildAt finds laid-out rows even after a
		// dialog or save has redrawn it.
		shadowOf(list).populateItems();
		list.getChildAt(row).findViewById(R.id.config_alert_check).performClick();
	}

	/** The notification of a message "friend" sends to "me". */
	static Notification message(String text) throws Exception {
		// A second client connected as "friend", separate from the app's own connection as "me".
		SesClient friend = new SesClient("friend", "friendpass");
		friend.request(4001, "FI", "me", "MT", "M", "MS", text);
		NotificationManager nm = (NotificationManager) TestEnv.app().getSystemService("notification");
		// The notification arrives from the app's network handling, not the test thread, so the
		// test waits until id 999 is present. The connection is closed only after that, so it
		// stays open until delivery.
		TestEnv.waitFor(() -> shadowOf(nm).getNotification(999) != null);
		friend.close();
		return shadowOf(nm).getNotification(999);
	}
}
