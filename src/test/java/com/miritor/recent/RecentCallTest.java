/*
 * Tests the recent-call detail and the call-state listener. The first test puts two outgoing calls
 * to one number (75 and 5 seconds) into the stub call log, opens RecentActivity, waits for its
 * list, taps the row's detail area and checks that RecentCall shows the formatted number, both
 * calls, and an SMS button that starts sms:<number>. The second checks that a ringing phone raises
 * FdrApplication.recentCallUpdated while RecentActivity exists, and no longer after it is
 * destroyed.
 */
package com.miritor.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.CallLogProviderStub;

@RunWith(RobolectricTestRunner.class)
public class RecentCallTest {

	@Test
	public void recentRowOpensTheCallersHistory() throws Exception {
		Robolectric.buildContentProvider(CallLogProviderStub.class).create("call_log");
		for (int duration : new int[] {75, 5}) {
			ContentValues call = new ContentValues();
			call.put(CallLog.Calls.NUMBER, "01012345678");
			call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
			// Each call is dated its own length back, so the 75-second call is older than the
			// 5-second one.
			call.put(CallLog.Calls.DATE, System.currentTimeMillis() - duration * 1000L);
			call.put(CallLog.Calls.DURATION, duration);
			RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		}
		// Raised by hand, as a ringing phone raises it in the second test, because these calls
		// were written straight into the provider.
		FdrApplication.recentCallUpdated = true;

		RecentActivity recent = Robolectric.buildActivity(RecentActivity.class).setup().get();
		ListView list = (ListView) recent.findViewById(R.id.lstRecent);
		// The adapter appears later, so this polls up to 100 × 50 ms = 5 s, idling the main looper
		// each round so posted work can run.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		list.getAdapter().getView(0, null, list).findViewById(R.id.layDetail).performClick();

		Intent detail = shadowOf(recent).getNextStartedActivityForResult().intent;
		RecentCall recentCall = Robolectric.buildActivity(RecentCall.class, detail).setup().get();
		assertEquals(PhoneNumberUtils.formatNumber("01012345678"), ((TextView) recentCall.findViewById(R.id.call_name)).getText().toString());
		ViewGroup history = (ViewGroup) recentCall.findViewById(R.id.call_list);
		assertEquals(2, history.getChildCount());
		// Child 1 is the older, 75-second call, so the list is newest first, and 75 s reads as
		// 00:01:15.
		assertEquals("00:01:15", ((TextView) history.getChildAt(1).findViewById(R.id.call_duration)).getText().toString());
		assertEquals(View.GONE, recentCall.findViewById(R.id.call_list1).getVisibility());

		recentCall.findViewById(R.id.call_sms).findViewById(R.id.call_phone_icon).performClick();
		assertEquals("sms:01012345678", shadowOf(recentCall).getNextStartedActivity().getDataString());
	}

	@Test
	public void aRingingPhoneMarksTheCallLogChangedWhileAScreenIsOpen() {
		Robolectric.buildContentProvider(CallLogProviderStub.class).create("call_log");
		ActivityController<RecentActivity> recent = Robolectric.buildActivity(RecentActivity.class).setup();
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		FdrApplication.recentCallUpdated = false;
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "01012345678");
		assertTrue(FdrApplication.recentCallUpdated);

		recent.pause().stop().destroy(); // the screen no longer listens
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		FdrApplication.recentCallUpdated = false;
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "01012345678");
		assertFalse(FdrApplication.recentCallUpdated);
	}
}
