/*
 * Blocks a friend, unblocks them, and blocks them again, using helpers shared with
 * FriendsListTest. The first block is made in the friends list's selection mode, where OK is first
 * pressed with nothing chosen. The unblock happens in the settings tab's Blocked friends screen,
 * and the second block comes from the FriendInfo menu. After each step, the test checks the
 * friends list rows and the request types that the server received from "me". tearDown stops the
 * environment that approve left running.
 */
package com.miritor.friends;

import static com.miritor.friends.FriendsListTest.approve;
import static com.miritor.friends.FriendsListTest.click;
import static com.miritor.friends.FriendsListTest.db;
import static com.miritor.friends.FriendsListTest.ok;
import static com.miritor.friends.FriendsListTest.row;
import static com.miritor.friends.FriendsListTest.rows;
import static com.miritor.friends.FriendsListTest.types;
import static com.miritor.friends.FriendsListTest.views;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.config.ConfigFriends;
import com.miritor.config.ConfigFriendsBlocked;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Block in selection mode (OK with nothing chosen first), unblock in the settings, block from FriendInfo. */
@RunWith(RobolectricTestRunner.class)
public class BlockTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	@Test
	public void blockUnblockBlock() throws Exception {
		Friends1Activity f = approve("Friend", "010-3333-4444");
		TestEnv.waitFor(() -> rows(f).equals("[F]Friend"));
		shadowOf(f).clickMenuItem(R.id.mnuBlock);
		// OK with nothing chosen only shows the MSG_CHOOSE_ACCOUNTS alert and leaves selection
		// mode open. That lets the same screen go on to pick the friend.
		click(f.findViewById(R.id.btnOk));
		assertEquals(f.getString(R.string.MSG_CHOOSE_ACCOUNTS), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(row(f, "Friend").findViewById(R.id.chkFriend));
		click(f.findViewById(R.id.btnOk));
		TestEnv.waitFor(() -> rows(f).isEmpty());
		// The regex deletes every number token except 2061, so the result is "2061 " only if
		// exactly one request of that type was sent.
		assertEquals("2061 ", types("me").replaceAll("\\b(?!2061)\\d+ ", ""));

		FriendsListTest.main.getTabHost().setCurrentTab(4); // Settings, Friends, Blocked friends
		// Row 3 of the settings menu opens the friends settings, which in turn open the blocked
		// list.
		click(views(FriendsListTest.main.getLocalActivityManager().getActivity("4").findViewById(R.id.config_main_list))[3]);
		ConfigFriends settings = TestEnv.open();
		click(settings.findViewById(R.id.config_friend_blocked));
		ConfigFriendsBlocked blocked = TestEnv.open();
		View[] list = views(blocked.findViewById(R.id.config_friends_list));
		assertEquals("Friend", ((TextView) list[0].findViewById(R.id.config_friends_name)).getText().toString());
		click(list[0].findViewById(R.id.config_friends_unblock));
		// no_list becomes visible once the blocked list is empty, which means the unblock has
		// finished.
		TestEnv.waitFor(() -> blocked.findViewById(R.id.no_list).getVisibility() == View.VISIBLE);
		assertEquals("0", db("select is_block from fdr_friends where fdr_id = 'friend'"));
		FriendsListTest.main.getTabHost().setCurrentTab(1);
		// Back on the friends tab, the unblocked friend shows up again as a normal row.
		TestEnv.waitFor(() -> rows(f).equals("[F]Friend"));

		click(row(f, "Friend").findViewById(R.id.lnrText));
		FriendInfo info = TestEnv.open();
		shadowOf(info).clickMenuItem(R.id.mnuBlock);
		ok();
		TestEnv.waitFor(() -> info.isFinishing() && rows(f).isEmpty());
		// Keeps only tokens 2061 and 2071, which must come in the order of the three steps.
		assertEquals("2061 2071 2061 ", types("me").replaceAll("\\b(?!20[67]1)\\d+ ", ""));
	}
}
