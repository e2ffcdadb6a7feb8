/*
 * Checks inviting contacts by SMS when the login reply carries an invitation event. Alice has a
 * mobile number, an international mobile number and a landline. Only the first two are offered,
 * and a number already invited is not offered again. The invite-all popup then adds Bob's number,
 * each invite action sends request 5001, and once the list reloads with no one left to invite its
 * button is hidden.
 */
package com.miritor.friends;

import static com.miritor.friends.FriendsListTest.approve;
import static com.miritor.friends.FriendsListTest.click;
import static com.miritor.friends.FriendsListTest.db;
import static com.miritor.friends.FriendsListTest.row;
import static com.miritor.friends.FriendsListTest.rows;
import static com.miritor.friends.FriendsListTest.types;
import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.obj.MenuListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SesServer;

/**
 * With an invitation event in the login reply: a contact's invitable numbers (01/821 numbers not
 * linked to a friend, none once invited), inviting one of them, the popup with none left, then
 * inviting all the others, after which the invite-all button goes.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	@Test
	public void inviteOneNumberThenAll() throws Exception {
		TestEnv.start();
		// The event is registered before launch so that the login reply includes it and the invite
		// buttons appear.
		SesServer.addEvent("invite", 1, 7, "", 0);
		FdrMainActivity main = (FdrMainActivity) TestEnv.launch();
		long alice = TestEnv.contacts.addContact("Alice", "010-5555-6666", Phone.TYPE_MOBILE);
		TestEnv.contacts.addPhone(alice, "+82 10-5555-7777", Phone.TYPE_WORK);
		TestEnv.contacts.addPhone(alice, "02-555-6666", Phone.TYPE_HOME);
		Friends1Activity f = approve(main, "Bob", "010-7777-8888", "Friend", "010-3333-4444");
		TestEnv.waitFor(() -> rows(f).equals("[F]Friend"));
		click(f.findViewById(R.id.btnMain2));
		TestEnv.waitFor(() -> rows(f).equals("[A]Alice [B]Bob [F]Friend"));
		// Friend's number is linked to a server friend, so that row has no invite button.
		assertEquals(View.GONE, row(f, "Friend").findViewById(R.id.btnInvite).getVisibility());

		click(row(f, "Alice").findViewById(R.id.btnInvite));
		Invitation one = TestEnv.open();
		ListView numbers = one.findViewById(R.id.pop_number_list);
		assertEquals(2, numbers.getAdapter().getCount());
		// The landline is left out. The international number is listed as its digits, 821..., not
		// converted to 010 form.
		assertEquals("01055556666 821055557777", ((MenuListItem) numbers.getAdapter().getItem(0)).title + " "
				+ ((MenuListItem) numbers.getAdapter().getItem(1)).title);
		click(one.findViewById(R.id.pop_invite));
		TestEnv.waitFor(() -> one.isFinishing());
		// fdr_invite records only the number that was invited.
		assertEquals("01055556666", db("select group_concat(number) from fdr_invite"));
		click(row(f, "Alice").findViewById(R.id.btnInvite)); // the list not yet reloaded: no number left to invite
		Invitation none = TestEnv.open();
		assertEquals(0, ((ListView) none.findViewById(R.id.pop_number_list)).getAdapter().getCount());
		click(none.findViewById(R.id.pop_invite));

		click(f.findViewById(R.id.btnInviteAll));
		Invitation all = TestEnv.open();
		click(all.findViewById(R.id.pop_invite_all));
		TestEnv.waitFor(() -> all.isFinishing());
		// After invite all, fdr_invite holds Alice's first number and Bob's number. Alice's
		// international number was not added.
		assertEquals("01055556666,01077778888", db("select group_concat(number) from fdr_invite"));
		// The regex deletes every request type except 5001, so exactly two 5001 requests were
		// sent, one per invite action.
		assertEquals("5001 5001 ", types("me").replaceAll("\\b(?!5001)\\d+ ", ""));
		click(f.findViewById(R.id.btnMain2)); // reloaded with no one left to invite
		TestEnv.waitFor(() -> f.findViewById(R.id.btnInviteAll).getVisibility() == View.GONE);
	}
}
