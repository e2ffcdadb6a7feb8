/*
 * Routes the push service's broadcasts by action: a REGISTRATION intent hands its registration_id
 * to the server, and any other action goes to the push handler, both with the application context.
 */
package com.miritor.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritor.cmn.PushManager;

/**
 * The push service's broadcasts: a registration id goes to the server, a message to the push
 * handler.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			PushManager.sendToServerAsync(intent.getStringExtra("registration_id"), context.getApplicationContext());
		} else {
			PushManager.handlePushAsync(context.getApplicationContext(), intent);
		}
	}
}
