/*
 * Runs as a started background service, reports its start and end to FdrManager, and listens for
 * connectivity broadcasts while it runs. On each broadcast it classifies the active connection and
 * passes that type to CallManager directly and to SesManager asynchronously.
 */
package com.miritor.sys;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.miritor.call.CallManager;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesManager;

/**
 * The started service FdrManager.ensureFdrService starts. It tells FdrManager that it runs and
 * hands network changes to SesManager and CallManager.
 */
public class FdrService extends Service {

	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's extras are not used; the active network is queried instead, so every
			// change re-reads the current state.
			NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// 1 wifi, 0 mobile, -1 none or other
			int netType = FdrUtil.toNetType(info != null && info.isConnected() ? info.getTypeName() : null);
			CallManager.setNetType(netType);
			SesManager.whenNetworkChangedAsync(netType);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// FdrManager is told before the receiver can deliver any network change.
		FdrManager.onStartService();
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		// Unregisters before telling FdrManager, the reverse of onCreate's order.
		unregisterReceiver(networkReceiver);
		FdrManager.onDestroyService();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound: returning null refuses every bind.
		return null;
	}
}
