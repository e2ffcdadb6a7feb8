/*
 * Drives the friend details screen, FriendInfo, through the shared FriendsListTest helpers. One
 * test covers a contact with no account, Bob. For him it checks the SMS invite, the edit intent
 * and the contact id. For the friend it checks the favourite star, the call and SMS rows, the free
 * call and free message rows, and deletion, whose effects are checked on the server and in the
 * database. A second test builds one contact holding two accounts' numbers, checks that a recycled
 * row is rebound, and opens the screen for an id that matches nobody. A third sets a photo path
 * that cannot be fetched and taps the photo twice.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.message.Message3Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** FriendInfo: invite by SMS, edit, favourite, call by phone, SMS, free call, free message, delete; a contact's second account in a reused row; the menu of an id not found; a photo that cannot be fetched. */
@RunWith(RobolectricTestRunner.class)
public class FriendInfoTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	/**
	 * Each call takes the next started activity off the application shadow's queue and returns
	 * null when none is left. So every intent is read exactly once and in order.
	 */
	static Intent next() {
		return shadowOf(TestEnv.app()).getNextStartedActivity();
	}

	@Test
	public void actionsOfAContactAndAFriend() throws Exception {
		// Bob's landline has no server account, so the default view lists only Friend. btnMain2
		// switches to the All view, where Bob appears under his own section.
		Friends1Activity f = approve("Friend", "010-3333-4444", "Bob", "02-123-4567");
		TestEnv.waitFor(() -> rows(f).equals("[F]Friend"));
		click(f.findViewById(R.id.btnMain2));
		TestEnv.waitFor(() -> rows(f).equals("[B]Bob [F]Friend"));

		click(row(f, "Bob").findViewById(R.id.lnrText));
		FriendInfo bob = TestEnv.open();
		click(bob.findViewById(R.id.friend_fdr_invite));
		// The invite is an SMS intent addressed to the number's digits, with the share placeholder
		// text as its body.
		Intent sms = next();
		assertEquals("sms:021234567", sms.getDataString());
		assertEquals(bob.getString(R.string.MORE_SHARE_PLACEHOLDER_TEXT), sms.getStringExtra("sms_body"));
		shadowOf(bob).clickMenuItem(R.id.mnuEditContact);
		Intent edit = next();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The edit intent points at the contact's URI, which is the Contacts content URI followed
		// by the id that the sync cached in fdr_contacts.
		assertEquals(Contacts.CONTENT_URI + "/" + db("select contact_id from fdr_contacts where display_name = 'Bob'"), edit.getDataString());

		click(row(f, "Friend").findViewById(R.id.lnrText));
		FriendInfo info = TestEnv.open();
		assertEquals("Friend", ((TextView) info.findViewById(R.id.friend_name)).getText().toString());
		assertEquals("Good day", ((TextView) info.findViewById(R.id.friend_today)).getText().toString());
		click(info.findViewById(R.id.friend_star));
		// The favourite is written in the background, so the test waits for is_favor to become 1
		// instead of asserting it at once.
		TestEnv.waitFor(() -> "1".equals(db("select is_favor from fdr_contacts where display_name = 'Friend'")));

		View[] phones = views(info.findViewById(R.id.friend_list2));
		assertEquals(2, views(info.findViewById(R.id.friend_list2)).length); // one call row and one message row, however often bound
		assertEquals(info.getString(R.string.SEND_MESSAGE), ((TextView) phones[1].findViewById(R.id.call_phone_txt)).getText().toString());
		// A phone call first shows a confirmation dialog, and only its positive button starts
		// ACTION_CALL with the number's digits.
		click(phones[0].findViewById(R.id.call_phone_icon));
		ok();
		Intent call = next();
		assertEquals(Intent.ACTION_CALL + " tel:01033334444", call.getAction() + " " + call.getDataString());
		click(phones[1].findViewById(R.id.call_phone_icon));
		assertEquals("sms:01033334444", next().getDataString());

		// The first account row holds an inner list with two entries, free call first and free
		// message second.
		View[] account = views(views(info.findViewById(R.id.friend_list1))[0]); // Free Call, Free Message
		click(account[0].findViewById(R.id.call_phone_icon));
		assertEquals("com.miritor.phone.action.INCALL", next().getAction()); // the in-call screen
		click(account[1].findViewById(R.id.call_phone_icon));
		Intent message = next();
		// A free message opens the chat screen with the friend's fdr id as the only selected id
		// and finishes the info screen.
		assertEquals(Message3Activity.class.getName(), message.getComponent().getClassName());
		assertEquals("[friend]", message.getStringArrayListExtra("selected_fdr_ids").toString());
		assertTrue(info.isFinishing());

		click(row(f, "Friend").findViewById(R.id.lnrText));
		FriendInfo again = TestEnv.open();
		// Deleting from the menu asks for confirmation. It then sends request 1161, sets the
		// friend's flag to 2 and removes Friend from the device address book, which leaves only
		// Bob's contact.
		shadowOf(again).clickMenuItem(R.id.mnuDelete);
		ok();
		TestEnv.waitFor(() -> again.isFinishing());
		assertTrue(types("me").contains("1161"));
		assertEquals("2", db("select flag from fdr_friends where fdr_id = 'friend'"));
		assertEquals(1, FriendsListTest.deviceContacts());
	}

	@Test
	public void aContactWithTwoAccountsAndAnIdNotFound() throws Exception {
		FdrMainActivity main = (FdrMainActivity) TestEnv.login();
		long friend = TestEnv.contacts.addContact("Friend", "010-3333-4444", Phone.TYPE_MOBILE);
		// The work number belongs to the "third" account, so this one contact links two accounts
		// and the account list shows two rows.
		TestEnv.contacts.addPhone(friend, "010-9999-0000", Phone.TYPE_WORK); // Third's number
		Friends1Activity f = approve(main);
		TestEnv.waitFor(() -> rows(f).startsWith("[F]Friend"));
		click(row(f, "Friend").findViewById(R.id.lnrText));
		FriendInfo info = TestEnv.open();
		ListView accounts = info.findViewById(R.id.friend_list1);
		View[] rows = views(accounts);
		assertEquals(2, rows.length);
		// Passing the first row as convertView makes the adapter bind position 1 into a used view.
		// The icon's tag must then be the second account's, not left over from the first.
		View reused = accounts.getAdapter().getView(1, rows[0], accounts); // the list reuses the first row's view for the second
		assertEquals(views(rows[1])[0].findViewById(R.id.call_phone_icon).getTag(), views(reused)[0].findViewById(R.id.call_phone_icon).getTag());

		// No contact or friend has id "nobody". Opening the options menu and idling must finish
		// without an exception, and that is the whole check.
		FriendInfo none = Robolectric.buildActivity(FriendInfo.class, new Intent(TestEnv.app(), FriendInfo.class)
				.putExtra("selected_one_id_pair", new ContactsManager.IdPair(0, "nobody"))).setup().get(); // e.g. a chat member unknown here
		none.openOptionsMenu();
		TestEnv.idle();
	}

	@Test
	public void aPhotoThatCannotBeFetchedIsNeverShown() throws Exception {
		Friends1Activity f = approve("Friend", "010-3333-4444");
		TestEnv.waitFor(() -> rows(f).equals("[F]Friend"));
		// Points the friend's photo at a URL that cannot be fetched, so a tap on the photo has
		// nothing to show.
		FdrApplication.getWritableDatabase().execSQL("update fdr_friends set photo_path = 'https://img.photohost.example/files/gone.png'");
		click(row(f, "Friend").findViewById(R.id.lnrText));
		FriendInfo info = TestEnv.open();
		// The photo is tapped twice so that the second tap, which finds whatever the first left
		// behind, must also end in the toast.
		for (int tap = 1; tap <= 2; tap++) {
			ShadowToast.reset(); // only this tap's message counts: a call from an earlier test may still toast
			click(info.findViewById(R.id.friend_photo));
			TestEnv.waitFor(() -> ShadowToast.showedToast("연락처 사진이 등록되어 있지 않습니다."));
		}
		// Both taps ended in the toast, and no activity was started for either of them.
		assertNull(next()); // no photo viewer over an empty file
	}
}
