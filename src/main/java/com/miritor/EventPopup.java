/*
 * Shows the current invitation event's web page and closes on any button; the disable button first
 * stores, through the writable database, that this event's popup is off.
 */
package com.miritor;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.miritor.cmn.AFdrActivity;

/**
 * The invitation-event popup FdrMainActivity opens: shows the event's page; "don't show again"
 * disables the popup for this event.
 */
public class EventPopup extends AFdrActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the WebView lookup, and invitationEvent must be non-null
		// here because its url is read directly.
		setContentView(R.layout.event_popup);
		((WebView) findViewById(R.id.popup)).loadUrl(FdrApplication.invitationEvent.url);
	}

	public void mOnClick(View v) {
		if (v.getId() == R.id.pop_disable) {
			FdrApplication.invitationEvent.setPopupDisabled(getWritableDatabase(), true);
		}
		finish();
	}
}
