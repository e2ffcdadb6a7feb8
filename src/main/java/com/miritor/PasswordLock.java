/*
 * Turns the passcode input screen into an unlock check that reports through activity results.
 */
package com.miritor;

import android.os.Bundle;

import com.miritor.cmn.FdrConfig;
import com.miritor.config.ConfigPasswordInput;

/**
 * The lock screen AFdrActivity starts with request 99: ConfigPasswordInput's passcode keys at
 * step 0, where the typed code is checked against the stored one. Right: result 11. Back: result
 * 19, which unwinds the app.
 */
public class PasswordLock extends ConfigPasswordInput {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so this step wins over any step set there.
		step = 0;
	}

	@Override
	protected void checkPassword(String p) {
		if (p.equals(FdrConfig.getValue(getReadableDatabase(), FdrConfig.ConfigKey.Password))) {
			FdrApplication.locked = false;
			setResult(11);
			finish();
		} else {
			toast(R.string.PASSCODE_MSG_DIDFAIL);
			// Clears the four key fields from last to first and refocuses the first one so the
			// code can be typed again.
			for (int i = 3; i > -1; i--) {
				password_input[i].setText("");
			}
			password_input[0].requestFocus();
		}
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed, because that call finishes the
		// activity.
		setResult(19);
		super.onBackPressed();
	}
}
