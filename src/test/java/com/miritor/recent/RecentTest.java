/*
 * recentTab logs in, adds the friend, seeds two GSM calls through the stub call log and one app
 * call straight into fdr_calllog, switches to tab 0 and returns the Recent screen once its list
 * has an adapter. list, row and rows read that list back as joined txtDesc texts, which the tests
 * compare with APP, MISSED and OUT. One test filters and deletes rows and checks both stores; the
 * other calls back from an app row and from a GSM row. TestEnv.stop runs after every test.
 */
package com.miritor.recent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.call.CallManager;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.cmn.FdrUtil;
import com.miritor.friends.etc.ContactsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Recent tab over the system call log (a GSM outgoing and a missed call) and an app call with "friend". */
@RunWith(RobolectricTestRunner.class)
public class RecentTest {

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	static RecentActivity recentTab() throws Exception {
		FdrMainActivity main = (FdrMainActivity) TestEnv.login();
		ContactsManager.addFriend("friend", FdrApplication.getWritableDatabase());
		long now = System.currentTimeMillis();
		// Dates are 3 and 2 minutes back and the app call 1 minute back, so newest first the rows
		// read app, missed, outgoing, which is APP + MISSED + OUT.
		for (Object[] call : new Object[][] { { "0212345678", CallLog.Calls.OUTGOING_TYPE, 3 }, { "0298765432", CallLog.Calls.MISSED_TYPE, 2 } }) {
			ContentValues cv = new ContentValues();
			cv.put(CallLog.Calls.NUMBER, (String) call[0]);
			cv.put(CallLog.Calls.TYPE, (Integer) call[1]);
			cv.put(CallLog.Calls.DATE, now - (Integer) call[2] * 60000L);
			cv.put(CallLog.Calls.DURATION, 0);
			TestEnv.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
		}
		ContentValues app = new ContentValues(); // an app call without a number: fdr_calllog only
		app.put("fdr_id", "friend");
		app.put("type", CallLog.Calls.INCOMING_TYPE);
		app.put("date", now - 60000L);
		app.put("duration", 30);
		FdrApplication.getWritableDatabase().insert("fdr_calllog", null, app);
		// Raised as a ringing phone raises it in RecentCallTest, because these calls were written
		// directly and no call happened.
		FdrApplication.recentCallUpdated = true;
		// Tab 0 holds the Recent screen, as the cast below requires; idling lets
		// LocalActivityManager start it before getCurrentActivity is read.
		main.getTabHost().setCurrentTab(0);
		TestEnv.idle();
		RecentActivity recent = (RecentActivity) main.getLocalActivityManager().getCurrentActivity();
		TestEnv.waitFor(() -> list(recent).getAdapter() != null);
		return recent;
	}

	static ListView list(RecentActivity recent) {
		return recent.findViewById(R.id.lstRecent);
	}

	/**
	 * Builds a new row view from the adapter each time, so clicks act on that view and not on one
	 * the list is showing.
	 */
	static View row(RecentActivity recent, int i) {
		return list(recent).getAdapter().getView(i, null, list(recent));
	}

	/**
	 * Appends each row's txtDesc text followed by ';', so three rows give a string such as APP +
	 * MISSED + OUT.
	 */
	static String rows(RecentActivity recent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list(recent).getAdapter().getCount(); i++) {
			sb.append(((TextView) row(recent, i).findViewById(R.id.txtDesc)).getText()).append(';');
		}
		return sb.toString();
	}

	/**
	 * Expected row texts, each ending in the ';' that rows appends; the app call has no number, so
	 * its row shows NO_NUMBER.
	 */
	static final String APP = "Miritor " + FdrUtil.getString(R.string.NO_NUMBER) + ";";
	static final String MISSED = PhoneNumberUtils.formatNumber("0298765432") + ";";
	static final String OUT = PhoneNumberUtils.formatNumber("0212345678") + ";";

	@Test
	public void listMergesFiltersAndDeletes() throws Exception {
		RecentActivity recent = recentTab();
		assertEquals(APP + MISSED + OUT, rows(recent));
		// The missed filter keeps only the missed GSM call, and the incoming filter only the app
		// call, so incoming covers app calls but not missed ones.
		shadowOf(recent).clickMenuItem(R.id.mnuFilterMissed);
		TestEnv.waitFor(() -> rows(recent).equals(MISSED));
		shadowOf(recent).clickMenuItem(R.id.mnuFilterIncomming);
		TestEnv.waitFor(() -> rows(recent).equals(APP));
		shadowOf(recent).clickMenuItem(R.id.mnuFilterAll);
		TestEnv.waitFor(() -> rows(recent).equals(APP + MISSED + OUT));

		shadowOf(recent).clickMenuItem(R.id.mnuDelete);
		assertEquals(View.VISIBLE, recent.findViewById(R.id.laySelectAll).getVisibility());
		// Rows 0 and 1 are the app and missed calls, so deleting them leaves OUT, one row in the
		// system log and none in fdr_calllog.
		row(recent, 0).findViewById(R.id.chkSelect).performClick();
		row(recent, 1).findViewById(R.id.chkSelect).performClick();
		recent.findViewById(R.id.btnDelete).performClick();
		// The delete asks first; its positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor(() -> rows(recent).equals(OUT));
		assertEquals(View.GONE, recent.findViewById(R.id.laySelectAll).getVisibility());
		Cursor c = TestEnv.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(0, FdrUtil.getRowCount(FdrApplication.getReadableDatabase(), "fdr_calllog", null, null));
	}

	@Test
	public void rowsCallBack() throws Exception {
		RecentActivity recent = recentTab();
		shadowOf(TestEnv.app()).clearNextStartedActivities();
		row(recent, 0).findViewById(R.id.btnCall).performClick(); // app row: a free call to friend
		assertEquals("friend", shadowOf(TestEnv.app()).getNextStartedActivity().getStringExtra("CALLEE_FDR_ID"));
		// Ends the free call started above before the GSM row is tried.
		CallManager.hangup();

		row(recent, 2).findViewById(R.id.btnCall).performClick(); // GSM row: a paid call after asking
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.idle();
		// Read from the activity here, while the free call's screen above was read from the
		// application.
		Intent dial = shadowOf(recent).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:0212345678", dial.getAction() + " " + dial.getDataString());

		// a tap on the body of a GSM row: no app user to call
		list(recent).performItemClick(row(recent, 2), 2, 2);
		TestEnv.idle();
		assertEquals(FdrUtil.getString(R.string.NO_CALLEE), ShadowToast.getTextOfLatestToast());
	}
}
