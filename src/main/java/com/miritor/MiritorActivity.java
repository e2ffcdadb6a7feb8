/*
 * Entry point that forwards to the main screen, either at once or after the lock screen answers.
 */
package com.miritor;

import android.content.Intent;
import android.os.Bundle;

import com.miritor.cmn.AFdrActivity;

/**
 * The launcher. Being an AFdrActivity, it starts the core when created and brings up the lock
 * screen when it starts. It opens the main screen and finishes; while the lock is on it waits for
 * the lock screen, whose result 11 AFdrActivity turns into the main screen for this class.
 */
public class MiritorActivity extends AFdrActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startDefaultMainActivity();
		// Stays open only when the lock setting is on and the app is still locked, so that the
		// lock screen's result comes back to onActivityResult.
		if (FdrApplication.passwordLock == false || FdrApplication.locked == false) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super acts on the result first, then the launcher closes whatever the result was.
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
}
