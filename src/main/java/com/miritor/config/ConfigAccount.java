/*
 * Closes the user's account. The close button sends request 1081 through a ConfigThread that
 * reports to the handler. A reply of 1082 clears the preferences except the device id, stops
 * calls, and wipes the database in the background before exiting the app. Message 10 shows a
 * timeout toast.
 */
package com.miritor.config;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.miritor.R;
import com.miritor.call.CallManager;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrDbHelper;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesData;

public class ConfigAccount extends AFdrActivity {

	/*
	 REQ_CLOSE_ACCOUNT = 1081;
	 RES_CLOSE_ACCOUNT = 1082;
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config_account);
		
		Button btn_close = (Button) findViewById(R.id.config_account_close);
		btn_close.setOnClickListener(listener);
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			SesData data = new SesData(1081);
			// The request, this screen's handler and 5000 are given to ConfigThread, which is
			// started at once.
			cthread = new ConfigThread(data, handler, 5000);
			cthread.start();
		}
	};

	ConfigThread cthread = null;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1082) {
				clearAllExceptDeviceId();
				clearDb();
			}
			else if (msg.what == 10) {
				FdrUtil.toastTimeout(actContext);
			}
			else {
				log(".listner : WHAT"+msg.what);
			}

			// Drops any pending message 10 after a message is handled, so a queued timeout toast
			// does not follow it.
			removeMessages(10);
		}
	};

	private void clearDb() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				showProgressPopup();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the main thread; the app tables are cleared, then all fdr_config rows
				// are deleted.
				SQLiteDatabase db = ConfigAccount.this.getWritableDatabase();
				FdrDbHelper.clearFdrDb(db);
				db.execSQL("delete from fdr_config");
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				dismissProgressPopup();
				FdrUtil.log("clear db ok");
				toast(FdrUtil.getString(R.string.SETTINGS_MSG_ACCOUNT_CLOSED));
				// Result 19 is set before the app is exited.
				setResult(19);
				FdrUtil.exitWithoutConfirm(getThis());
				finish();
			}
		}.execute((Void[]) null);
	}

	private void clearAllExceptDeviceId() {
		// Read before the preferences are cleared, so it can be written back after loadVars()
		// reloads from the emptied preferences.
		String deviceId = FdrManager.getDeviceId(); // preserve device id

		SharedPreferences.Editor peditor = getPref().edit();
		peditor.clear();
		peditor.commit();

		FdrManager.loadVars();
		FdrManager.setDeviceId(deviceId);
		CallManager.stopSip();
		CallManager.releaseOnce();
	}
}
