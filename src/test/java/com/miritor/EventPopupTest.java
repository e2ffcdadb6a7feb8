/*
 * Checks that the main screen opens the invitation event's popup, that the popup's web view loads
 * the event url, and that the disable button stores the choice in the database and closes the
 * popup.
 */
package com.miritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.miritor.cmn.FdrEvent;
import com.miritor.cmn.FdrMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventPopupTest {

	@Test
	public void mainScreenShowsTheEventUntilDisabled() {
		FdrEvent event = new FdrEvent();
		event.name = "invite";
		event.url = "http://event.example/invite.html";
		// Set before the main activity is built, because building it is what starts the popup.
		FdrApplication.invitationEvent = event;

		Robolectric.buildActivity(FdrMainActivity.class).setup();
		EventPopup popup = Robolectric.buildActivity(EventPopup.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		assertEquals(event.url, shadowOf((WebView) popup.findViewById(R.id.popup)).getLastLoadedUrl());

		popup.findViewById(R.id.pop_disable).performClick();
		assertTrue(event.getPopupDisabled(FdrApplication.getReadableDatabase()));
		assertTrue(popup.isFinishing());
		// The field is static, so it is cleared here to keep it from reaching later tests.
		FdrApplication.invitationEvent = null;
	}
}
