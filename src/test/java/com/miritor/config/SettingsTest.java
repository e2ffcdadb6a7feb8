/*
 * Covers the screens of the settings tab: the menu and its notice badge, the notice and help web
 * pages, the version check, closing the account, invitations, display choices applied to the chat
 * room, and the invitation event popup at start. Only the tests that need the server start
 * TestEnv, either through login or directly. They set started so that tearDown stops it only in
 * those cases. Tests that change static state put it back at the end, so later tests begin from
 * the defaults.
 */
package com.miritor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.EventPopup;
import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.call.CallManager;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrConfig.ConfigKey;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.message.Message3Activity;
import com.miritor.obj.MenuListAdapter;
import com.miritor.obj.MenuListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import stub.SesServer;

/** The settings tab's screens, against the stand-in server where they talk to it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Whether TestEnv was started in this test. tearDown reads it so that it never stops an
	 * environment that was never started.
	 */
	boolean started;

	@After
	public void tearDown() throws Exception {
		if (started) {
			TestEnv.stop();
		}
	}

	/** The server stand-in and the app logged in as "me"; before runs between the two. */
	void login(Runnable before) throws Exception {
		started = true;
		TestEnv.start();
		before.run();
		ProfileTest.login();
	}

	@Test
	public void menuHasTenRowsAndTheNoticeBadgeAfterANewNotice() throws Exception {
		// Times here are in seconds. The last seen notice is an hour old (now − 3600), and the new
		// notice is a minute old (now − 60). Because the notice is newer, hasNewNotice becomes
		// true.
		long now = System.currentTimeMillis() / 1000;
		FdrConfig.setValue(FdrApplication.getWritableDatabase(), ConfigKey.LastNoticeTime, "" + (now - 3600));
		FdrApplication.lastNoticeTime = now - 3600; // as the start reads it from there
		login(() -> SesServer.addNotice(now - 60));
		TestEnv.waitFor(() -> FdrMainActivity.hasNewNotice);

		ConfigMain main = Robolectric.buildActivity(ConfigMain.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.config_main_list);
		shadowOf(list).populateItems();
		// Ten menu rows: row 6 carries the notice badge "N", row 5 has no badge, and row 9 opens
		// ConfigAccount.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.list_item_icon).getVisibility());
		TextView badge = (TextView) list.getChildAt(6).findViewById(R.id.list_item_badge);
		assertEquals("N", badge.getText().toString());
		assertEquals(View.GONE, list.getChildAt(5).findViewById(R.id.list_item_badge).getVisibility());
		list.getChildAt(9).performClick();
		assertEquals(ConfigAccount.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// a row recycled for an item without a screen opens none
		MenuListAdapter adapter = new MenuListAdapter(main, new ArrayList<>(Arrays.asList(new MenuListItem("a", null, 0, null, Notice.class), new MenuListItem("b", null))));
		// Activities started earlier are cleared, so the null check below reflects only this
		// click.
		shadowOf(TestEnv.app()).clearNextStartedActivities();
		// Row 1 is drawn into the view made for row 0, whose item opens Notice. Item "b" has no
		// screen, so clicking the recycled view must start nothing.
		adapter.getView(1, adapter.getView(0, null, list), list).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void noticePageIsShownAndTheBadgeCleared() {
		// The page URL carries the last notice time as t=1000. Opening the page then sets a later
		// time, stores it under LastNoticeTime, and clears the badge flag.
		FdrApplication.lastNoticeTime = 1000;
		FdrMainActivity.hasNewNotice = true;
		Notice notice = Robolectric.buildActivity(Notice.class).setup().get();
		assertEquals("http://www.vendor-site.example/notice.html?t=1000",
				shadowOf((WebView) notice.findViewById(R.id.config_web)).getLastLoadedUrl());
		assertFalse(FdrMainActivity.hasNewNotice);
		assertEquals("" + FdrApplication.lastNoticeTime, FdrConfig.getValue(FdrApplication.getReadableDatabase(), ConfigKey.LastNoticeTime));
		assertTrue(FdrApplication.lastNoticeTime > 1000);
	}

	@Test
	public void helpPageSendsLinksToTheBrowser() {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		WebView web = (WebView) help.findViewById(R.id.config_web);
		assertEquals(help.getString(R.string.HELP_URL), shadowOf(web).getLastLoadedUrl());
		// Calls the WebView client directly, as a tapped link would. The help page hands the URL
		// to an ACTION_VIEW intent instead of loading it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.vendor-site.example/faq.html");
		Intent browser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.vendor-site.example/faq.html", browser.getDataString());
	}

	@Test
	public void latestVersionComesFromTheSiteWithAnUpdateLink() throws Exception {
		// Starts the server without logging in, because the version screen only needs the site's
		// answer.
		started = true;
		TestEnv.start();
		ConfigVersion version = Robolectric.buildActivity(ConfigVersion.class).setup().get();
		TextView update = (TextView) version.findViewById(R.id.txtConfigVersion3);
		// The update line is filled only once the site answers. By then, both version lines have
		// been set, 1.0.0 and 1.0.1, with the latest being the greater.
		TestEnv.waitFor(() -> update.getText().length() > 0);
		assertEquals("Current version 1.0.0", ProfileTest.text(version, R.id.txtConfigVersion1));
		assertEquals("Latest version 1.0.1", ProfileTest.text(version, R.id.txtConfigVersion2));
		update.performClick();
		assertEquals("market://details?id=com.miritor", shadowOf(version).getNextStartedActivity().getDataString());
	}

	@Test
	public void closedAccountClearsTheDataAndExits() throws Exception {
		login(() -> { });
		// the call service has started with the account (a user closes it long after the start)
		TestEnv.waitFor(() -> CallManager.service != null && CallManager.service.getAccount() != null);
		// Set just before closing, so the test can see it cleared afterwards.
		FdrConfig.setValue(FdrApplication.getWritableDatabase(), ConfigKey.Nickname, "Me");
		ConfigAccount account = Robolectric.buildActivity(ConfigAccount.class).setup().get();
		account.findViewById(R.id.config_account_close).performClick();
		TestEnv.waitFor(account::isFinishing);
		// Closing sends a request of type 1081, removes USERID from the default preferences, and
		// empties the config database's values.
		assertEquals(1081, TestEnv.sent(1081).getType());
		assertNull(PreferenceManager.getDefaultSharedPreferences(account).getString("USERID", null));
		assertEquals("", FdrConfig.getValue(FdrApplication.getReadableDatabase(), ConfigKey.Nickname));
	}

	@Test
	public void inviteGoesOutAsSmsAndAsAWebShare() {
		ConfigInvite invite = Robolectric.buildActivity(ConfigInvite.class).setup().get();
		ListView list = (ListView) invite.findViewById(R.id.config_invite_list);
		shadowOf(list).populateItems();
		assertEquals(3, list.getAdapter().getCount()); // neither messenger is installed
		list.getChildAt(0).performClick();
		// Row 0 composes an SMS: ACTION_SENDTO to "sms:", with the share text in the sms_body
		// extra.
		Intent sms = shadowOf(invite).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:", sms.getDataString());
		assertEquals(invite.getString(R.string.MORE_SHARE_PLACEHOLDER_TEXT), sms.getStringExtra("sms_body"));
		list.getChildAt(2).performClick();
		assertTrue(shadowOf(invite).getNextStartedActivityForResult().intent.getDataString().startsWith("http://twitter.com/share?text="));
	}

	@Test
	public void displayChoicesAreSavedAndObeyedByTheChatRoom() throws Exception {
		// The current font size is kept, so the test can restore it at the end.
		double fontSize = FdrConfig.chatroomFontSize;
		ActivityController<ConfigDisplay2> controller = Robolectric.buildActivity(ConfigDisplay2.class).setup();
		ConfigDisplay2 display = controller.get();
		ListView orientation = (ListView) display.findViewById(R.id.config_orientation);
		shadowOf(orientation).populateItems();
		orientation.getChildAt(0).findViewById(R.id.list_item_check).performClick();
		// Item 2 of the orientation dialog is stored as "0". The chat room later asks for
		// SCREEN_ORIENTATION_LANDSCAPE, whose value is also 0.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
		assertEquals("0", FdrConfig.getValue(FdrApplication.getReadableDatabase(), ConfigKey.Orientation));

		ListView font = (ListView) display.findViewById(R.id.config_chatroom_font);
		shadowOf(font).populateItems();
		font.getChildAt(0).findViewById(R.id.list_item_check).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		String[] sizes = display.getResources().getStringArray(R.array.chatroom_font_sizes);
		// The size is stored in its Double string form, so a size written "14" in the array would
		// be saved as "14.0".
		assertEquals("" + Double.parseDouble(sizes[0]), FdrConfig.getValue(FdrApplication.getReadableDatabase(), ConfigKey.ChatroomFontSize));

		GridView backgrounds = (GridView) display.findViewById(R.id.config_chatroom_bgs);
		shadowOf(backgrounds).populateItems();
		shadowOf(backgrounds).performItemClick(2);
		// The screen goes through pause, stop and destroy before the check, so any save made on
		// leaving it has run.
		controller.pause().stop().destroy();
		assertEquals("2", FdrConfig.getValue(FdrApplication.getReadableDatabase(), ConfigKey.ChatroomBackground));

		Message3Activity room = Robolectric.buildActivity(Message3Activity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, room.getRequestedOrientation());
		// Background index 2 is drawn as the color chatroom_bg2 behind the message list.
		assertEquals(room.getResources().getColor(R.color.chatroom_bg2),
				((ColorDrawable) room.findViewById(R.id.layList).getBackground()).getColor());
		// Puts the statics changed by the chosen settings back to their defaults (no forced
		// orientation, background 0, the saved font size).
		FdrApplication.screenOrientation = -1;
		FdrConfig.chatroomBackground = 0;
		FdrConfig.chatroomFontSize = fontSize;
	}

	@Test
	public void invitationEventOfTheLoginIsShownOnStart() throws Exception {
		login(() -> {
			try {
				// Added before login so the login answer carries the event. Runnable cannot throw
				// a checked exception, so it is wrapped.
				SesServer.addEvent("invite", 1, 30, "http://www.vendor-site.example/event.html", 1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		TestEnv.waitFor(() -> FdrApplication.invitationEvent != null);
		// Starting the main screen while FdrApplication.invitationEvent is set opens EventPopup as
		// the next activity.
		Robolectric.buildActivity(FdrMainActivity.class).setup();
		Intent intent = shadowOf(TestEnv.app()).getNextStartedActivity();
		assertEquals(EventPopup.class.getName(), intent.getComponent().getClassName());
		EventPopup popup = Robolectric.buildActivity(EventPopup.class, intent).setup().get();
		assertEquals("http://www.vendor-site.example/event.html", shadowOf((WebView) popup.findViewById(R.id.popup)).getLastLoadedUrl());
		// Disabling the popup is stored in the database, where getPopupDisabled reads it back.
		popup.findViewById(R.id.pop_disable).performClick();
		assertTrue(FdrApplication.invitationEvent.getPopupDisabled(FdrApplication.getReadableDatabase()));
		// Cleared so the event does not pop up in later tests that start the main screen.
		FdrApplication.invitationEvent = null;
	}
}
