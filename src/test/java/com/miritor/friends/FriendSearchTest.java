/*
 * Covers the two ways of adding a friend. FriendSearch2 looks up an id: first an unknown one, then
 * a user whose photo thumbnail is already in ThumbMemCache, then one with no photo, who is then
 * added. FriendSearch1 lists a friend who added me and who arrived through the poll, and adds them
 * from that list. Both paths end with the friend's flag set to 1 in fdr_friends.
 */
package com.miritor.friends;

import static com.miritor.friends.FriendsListTest.approve;
import static com.miritor.friends.FriendsListTest.click;
import static com.miritor.friends.FriendsListTest.db;
import static com.miritor.friends.FriendsListTest.rows;
import static com.miritor.friends.FriendsListTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.ThumbMemCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.SesClient;

/** FriendSearch2 by id (an unknown id first, a user with a photo, then one without) and add; FriendSearch1's recommended friend from the 1091 poll and add. */
@RunWith(RobolectricTestRunner.class)
public class FriendSearchTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	/**
	 * Reads a view's text as a String; the view must be a TextView or the cast fails.
	 */
	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void searchAnIdAndAdd() throws Exception {
		Friends1Activity f = approve("Alice", "010-5555-6666");
		// The recommend button opens FriendSearch1, and tapping its id field opens FriendSearch2,
		// the search by id.
		click(f.findViewById(R.id.btnRecommandFriend));
		FriendSearch1 recommended = TestEnv.open();
		click(recommended.findViewById(R.id.friend_search_id));
		FriendSearch2 search = TestEnv.open();
		((EditText) search.findViewById(R.id.friend_search_id)).setText("nobody");
		click(search.findViewById(R.id.friend_search_btn));
		TestEnv.waitFor(() -> text(search.findViewById(R.id.friend_search_result3)).equals(search.getString(R.string.ID_SEARCH_RESULT_NOT_FOUND)));
		// An id that is not found shows the not-found text and hides the add button.
		assertEquals(View.GONE, search.findViewById(R.id.friend_search_add).getVisibility());

		SesClient third = new SesClient("third", "thirdpass"); // a user with a photo, already fetched
		// Request 1061 with TP gives the "third" account a photo URL. The thumbnail cache is then
		// filled for that same URL, so the search result can draw it without a download.
		third.request(1061, "TP", "https://img.photohost.example/files/third.png");
		third.close();
		ThumbMemCache.putServerThumb("third", "https://img.photohost.example/files/third.png", 46.2, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		((EditText) search.findViewById(R.id.friend_search_id)).setText("third01");
		click(search.findViewById(R.id.friend_search_btn));
		TestEnv.waitFor(() -> text(search.findViewById(R.id.friend_search_fdr_name)).equals("Third"));
		assertNotNull(((ImageView) search.findViewById(R.id.friend_search_fdr_thumb)).getDrawable());

		((EditText) search.findViewById(R.id.friend_search_id)).setText("friend01");
		click(search.findViewById(R.id.friend_search_btn));
		TestEnv.waitFor(() -> text(search.findViewById(R.id.friend_search_fdr_name)).equals("Friend"));
		assertEquals("Friend Good day", text(search.findViewById(R.id.friend_search_fdr_name)) + " " + text(search.findViewById(R.id.friend_search_fdr_today)));
		assertNull(((ImageView) search.findViewById(R.id.friend_search_fdr_thumb)).getDrawable()); // no photo: not Third's
		click(search.findViewById(R.id.friend_search_add));
		TestEnv.waitFor(() -> search.isFinishing());
		// Adding from the search sets the friend's flag to 1, and the friends list shows the
		// friend under its new-friends section.
		assertEquals("1", db("select flag from fdr_friends where fdr_id = 'friend'"));
		TestEnv.waitFor(() -> rows(f).equals("[새 친구]Friend"));
	}

	@Test
	public void recommendedByThePollAndAdded() throws Exception {
		Friends1Activity f = approve("Alice", "010-5555-6666");
		SesClient friend = new SesClient("friend", "friendpass");
		// Request 1151 with FI "me" makes the friend add me. My next poll then stores the friend
		// with flag 2, and the wait below checks that.
		friend.request(1151, "FI", "me"); // the friend adds me: I get the friend in my next 1091
		friend.close();
		FriendsListTest.main.getLocalActivityManager().dispatchPause(false);
		FriendsListTest.main.getLocalActivityManager().dispatchResume();
		TestEnv.waitFor(() -> "2".equals(db("select flag from fdr_friends where fdr_id = 'friend'")));

		click(f.findViewById(R.id.btnRecommandFriend));
		FriendSearch1 recommended = TestEnv.open();
		TestEnv.waitFor(() -> views(recommended.findViewById(R.id.lstFriends)).length == 1); // the list fills in the background
		View[] list = views(recommended.findViewById(R.id.lstFriends));
		assertEquals("Friend", text(list[0].findViewById(R.id.txtName)));
		click(list[0].findViewById(R.id.btnAdd));
		// After the add the recommended list empties, and the stored flag changes from 2 to 1.
		TestEnv.waitFor(() -> views(recommended.findViewById(R.id.lstFriends)).length == 0);
		assertEquals("1", db("select flag from fdr_friends where fdr_id = 'friend'"));
	}
}
