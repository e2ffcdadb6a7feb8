/*
 * Tests the friends tab and provides the static helpers that the other friends tests import.
 * approve logs in, fills the address book, stores the main activity in the shared field and
 * confirms the contact-use dialog. The read helpers rebuild list rows from the adapter, query the
 * app database and list the request types the server received from a user. Each test ends with
 * TestEnv.stop. The tests cover the first sync's requests, the title tabs, the digit filter, the
 * favourite and delete selection modes, a status change seen by the poll on resume, and how the
 * section index groups names.
 */
package com.miritor.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.SesClient;
import stub.SesServer;

/** The friends tab: approval, first sync, title tabs, filter, selection mode, the 1091 poll, the section index. */
@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	/**
	 * Set by each approve call and read by FlagsTest and FriendSearchTest to switch tabs and to
	 * pause and resume the local activities. It still refers to the last test's activity until the
	 * next approve.
	 */
	static FdrMainActivity main;

	/** Logs in as "me", puts the contacts (name, number, ...) in the address book, approves contact use on the friends tab. */
	static Friends1Activity approve(String... contacts) throws Exception {
		return approve((FdrMainActivity) TestEnv.login(), contacts);
	}

	/**
	 * Contacts come as name and number pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException. Activity "1" is the friends tab, and ok() needs its approval
	 * dialog to be the latest dialog shown.
	 */
	static Friends1Activity approve(FdrMainActivity m, String... contacts) throws Exception {
		main = m;
		for (int i = 0; i < contacts.length; i += 2) {
			TestEnv.contacts.addContact(contacts[i], contacts[i + 1], Phone.TYPE_MOBILE);
		}
		Friends1Activity f = (Friends1Activity) main.getLocalActivityManager().getActivity("1");
		ok();
		return f;
	}

	/** The row views the list shows. */
	static View[] views(View view) {
		ListView list = (ListView) view;
		// A list with no adapter yields an empty array. Each row is built with a null convertView,
		// so these are fresh views that run the adapter's listeners when clicked, not the views on
		// screen.
		View[] v = new View[list.getAdapter() == null ? 0 : list.getAdapter().getCount()];
		for (int i = 0; i < v.length; i++) {
			v[i] = list.getAdapter().getView(i, null, list);
		}
		return v;
	}

	/** The names the friends list shows, a section title in brackets before the first row of its section. */
	static String rows(Friends1Activity f) {
		StringBuilder sb = new StringBuilder();
		for (View row : views(f.findViewById(R.id.friend_index_list))) {
			// The header shows only on the first row of a section, which gives strings such as
			// "[A]Alice [B]Bob [F]Friend".
			if (row.findViewById(R.id.layHeader).getVisibility() == View.VISIBLE) {
				sb.append('[').append(((TextView) row.findViewById(R.id.txtHead)).getText()).append(']');
			}
			sb.append(((TextView) row.findViewById(R.id.txtName)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	static View row(Friends1Activity f, String name) {
		for (View row : views(f.findViewById(R.id.friend_index_list))) {
			if (((TextView) row.findViewById(R.id.txtName)).getText().toString().equals(name)) {
				return row;
			}
		}
		// The failure message lists every name shown, so a wrong list can be seen at once.
		throw new AssertionError(name + " not in " + rows(f));
	}

	/**
	 * Every child must be a TextView. For the index strip this yields its letters with no
	 * separator, such as "ABF".
	 */
	static String texts(ViewGroup g) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) {
			sb.append(((TextView) g.getChildAt(i)).getText());
		}
		return sb.toString();
	}

	/** The first column of the first row, or null. */
	static String db(String sql, String... args) {
		// The cursor is closed by try-with-resources. An empty result returns null, and a SQL NULL
		// in the first column is also read as null.
		try (Cursor c = FdrApplication.getReadableDatabase().rawQuery(sql, args)) {
			return c.moveToNext() ? c.getString(0) : null;
		}
	}

	static int deviceContacts() {
		try (Cursor c = TestEnv.app().getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	static String types(String user) {
		StringBuilder sb = new StringBuilder();
		// Types come in the order received, each followed by a space, so a pattern such as ".*1031
		// .*1071 .*1041 .*" checks their order.
		SesServer.received(user).forEach(d -> sb.append(d.getType()).append(' '));
		return sb.toString();
	}

	/** The positive button of the dialog shown last. */
	static void ok() throws Exception {
		// There must be at least one dialog, or getLatestAlertDialog gives null and this throws.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
	}

	static void click(View v) throws Exception {
		v.performClick();
		// The idle after the click runs the main looper's queued tasks, so the click's effects are
		// in place before the next step.
		TestEnv.idle();
	}

	@Test
	public void approveSyncTabsFilterSelectAndPoll() throws Exception {
		Friends1Activity f = approve("Friend", "010-3333-4444", "Alice", "010-5555-6666", "Bob", "02-123-4567");
		TestEnv.waitFor(() -> rows(f).equals("[F]Friend"));
		// The first sync sent 1031, 1071 and 1041 in that order, with other requests allowed
		// between them.
		assertTrue(types("me").matches(".*1031 .*1071 .*1041 .*"));
		assertEquals("0", db("select flag from fdr_friends where fdr_id = 'friend'"));

		click(f.findViewById(R.id.btnMain2)); // All
		TestEnv.waitFor(() -> rows(f).equals("[A]Alice [B]Bob [F]Friend"));
		assertEquals("ABF", texts(f.findViewById(R.id.friend_index_scroll)));
		((EditText) f.findViewById(R.id.edtFilter)).setText("5555");
		TestEnv.waitFor(() -> rows(f).equals("[A]Alice"));
		((EditText) f.findViewById(R.id.edtFilter)).setText("");

		// This menu item enters the favourite selection mode. Alice is checked and confirmed, and
		// the favourites tab then lists only her.
		shadowOf(f).clickMenuItem(R.id.mnuAddFavor); // selection mode: favourite
		TestEnv.waitFor(() -> rows(f).startsWith("[A]"));
		click(row(f, "Alice").findViewById(R.id.chkFriend));
		click(f.findViewById(R.id.btnOk));
		click(f.findViewById(R.id.btnMain3)); // Favourites
		TestEnv.waitFor(() -> rows(f).equals("[A]Alice"));

		click(f.findViewById(R.id.btnMain2));
		TestEnv.waitFor(() -> rows(f).equals("[A]Alice [B]Bob [F]Friend"));
		shadowOf(f).clickMenuItem(R.id.mnuDelete); // selection mode: delete
		// In delete mode each row has its own delete button. Confirming it removes Bob from the
		// list and from the device, which leaves two of the three contacts.
		click(row(f, "Bob").findViewById(R.id.btnDelete));
		ok();
		TestEnv.waitFor(() -> rows(f).equals("[A]Alice [F]Friend"));
		assertEquals(2, deviceContacts());

		SesClient friend = new SesClient("friend", "friendpass"); // a new status, seen by the 1091 poll on resume
		friend.request(1061, "TD", "On holiday");
		friend.close();
		main.getLocalActivityManager().dispatchPause(false);
		// Request 1061 with TD changed the friend's status on the server. Pause and resume start
		// the poll, which shows the new status on the friend's row.
		main.getLocalActivityManager().dispatchResume();
		TestEnv.waitFor(() -> ((TextView) row(f, "Friend").findViewById(R.id.txtToday)).getText().toString().equals("On holiday"));
	}

	@Test
	public void sectionIndexGroupsByInitial() throws Exception {
		Friends1Activity f = approve("Friend", "010-3333-4444", "까치", "010-1000-0001", "김민", "010-1000-0002",
				"andy", "010-1000-0003", "Alice", "010-1000-0004", "7eleven", "010-1000-0005", "Bob", "010-1000-0006");
		TestEnv.waitFor(() -> rows(f).equals("[F]Friend"));
		click(f.findViewById(R.id.btnMain2));
		// Hangul names come first under the section of their initial consonant, then Latin names
		// by their initial letter regardless of case, with a name that starts with a digit last.
		// The strip lists the same heads.
		TestEnv.waitFor(() -> rows(f).equals("[ㄱ]김민 까치 [A]Alice andy [B]Bob [F]Friend [1]7eleven"));
		assertEquals("ㄱABF1", texts(f.findViewById(R.id.friend_index_scroll)));
	}
}
