package com.miritor.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.miritor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IconContextMenuTest {

	@Test
	public void attachMenuPicksAPhoto() {
		Message3Activity chat = Robolectric.buildActivity(Message3Activity.class).setup().get();
		chat.findViewById(R.id.btnAttach).performClick();

		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The count pins the menu's length, so adding or removing an entry ahead of position 3
		// would make the click below pick something else.
		assertEquals(5, menu.getListView().getAdapter().getCount());
		menu.getListView().performItemClick(null, 3, 0); // select photo

		assertFalse(menu.isShowing());
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
	}
}
