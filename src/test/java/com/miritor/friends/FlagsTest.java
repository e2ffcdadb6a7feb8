/*
 * Checks that the flag and number stored for the account "friend" in fdr_friends follow the
 * address book and the server. The test approves one contact, which leaves flag 0. It then deletes
 * that contact and runs a sync from the settings screen, which leaves flag 1. It adds the contact
 * back in international form and syncs again, then has the friend withdraw through a separate
 * client session. A pause and resume of the tab host's activities triggers the poll that sets flag
 * 3. All helpers and the shared main activity come from FriendsListTest.
 */
package com.miritor.friends;

import static com.miritor.friends.FriendsListTest.approve;
import static com.miritor.friends.FriendsListTest.click;
import static com.miritor.friends.FriendsListTest.db;
import static com.miritor.friends.FriendsListTest.rows;
import static com.miritor.friends.FriendsListTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.config.ConfigFriends;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import stub.SesClient;

/**
 * fdr_friends.flag as the syncs set it: 0 for a friend whose number (digits only, in the form sent)
 * is in the address book, 1 for a server friend whose number is not, 3 once the friend withdrew.
 * The syncs after the first are the settings' Sync button, which records the sync time.
 */
@RunWith(RobolectricTestRunner.class)
public class FlagsTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	/**
	 * Joins flag and number with a space and turns a null number into nothing, so "1 " means flag
	 * 1 with no stored number. It returns null when the friend has no row.
	 */
	static String flag() {
		return db("select flag || ' ' || ifnull(number, '') from fdr_friends where fdr_id = 'friend'");
	}

	/** Settings tab, row Friends. */
	static ConfigFriends settings() throws Exception {
		// Tab index 4 holds the settings list and its row 3 is Friends. TestEnv.open hands back
		// the activity that the click started.
		FriendsListTest.main.getTabHost().setCurrentTab(4);
		click(views(FriendsListTest.main.getLocalActivityManager().getActivity("4").findViewById(R.id.config_main_list))[3]);
		return TestEnv.open();
	}

	@Test
	public void flagsFollowAddressBookAndServer() throws Exception {
		Friends1Activity f = approve("Friend", "010-3333-4444");
		TestEnv.waitFor(() -> rows(f).equals("[F]Friend"));
		assertEquals("0 01033334444", flag());

		// Removes the raw contacts of the only contact cached in fdr_contacts. The following sync
		// has to drop that cache row as well, which the next wait checks with a count of zero.
		TestEnv.app().getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + " = ?",
				new String[] { db("select contact_id from fdr_contacts") });
		click(settings().findViewById(R.id.config_friend_refresh));
		TestEnv.waitFor(() -> "1 ".equals(flag()) && db("select count(*) from fdr_contacts").equals("0"));

		// The number is stored as "821033334444". The plus sign and separators are dropped, and
		// the digits are kept in the international form given, not rewritten to the domestic 010
		// form.
		TestEnv.contacts.addContact("Friend", "+82 10-3333-4444", Phone.TYPE_MOBILE);
		click(settings().findViewById(R.id.config_friend_refresh));
		TestEnv.waitFor(() -> "0 821033334444".equals(flag()));
		// The sync time label starts with today's date as year.month.day without zero padding,
		// which shows that the Sync button recorded this sync.
		assertTrue(((TextView) settings().findViewById(R.id.config_friend_synctime)).getText().toString()
				.startsWith(new SimpleDateFormat("yyyy.M.d").format(new Date())));

		SesClient friend = new SesClient("friend", "friendpass");
		friend.request(1081); // the friend withdraws: the next 1091 lists it in DL
		friend.close();
		// Pausing and then resuming the local activities is what starts the poll that sees the
		// withdrawal.
		FriendsListTest.main.getTabHost().setCurrentTab(1);
		FriendsListTest.main.getLocalActivityManager().dispatchPause(false);
		FriendsListTest.main.getLocalActivityManager().dispatchResume();
		TestEnv.waitFor(() -> "3 ".equals(flag()));
	}
}
