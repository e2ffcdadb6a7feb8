/*
 * Exercises the passcode lock settings: the lock check box on ConfigPassword, the
 * ConfigPasswordInput keypad it starts, and the config values and FdrApplication.passwordLock flag
 * they change. The first test runs a full cycle: turning the lock on with a passcode entered
 * twice, handing the keypad's result back, turning it off, and turning it on again only to cancel.
 * The second test feeds two different passcodes straight into the keypad. type presses keypad
 * buttons that it finds by resource name.
 */
package com.miritor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrConfig.ConfigKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The passcode lock settings (the lock screen itself: com.miritor.PasswordLockTest). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	@Test
	public void passcodeEnteredTwiceIsSavedAndTheLockTurnedOff() throws Exception {
		ConfigPassword settings = Robolectric.buildActivity(ConfigPassword.class).setup().get();
		CheckBox lock = (CheckBox) settings.findViewById(R.id.chkConfigPasswordLock);
		lock.performClick();
		// the click opens the passcode screen from a worker thread
		TestEnv.waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
		// The intent is kept so it can be passed back in receiveResult, letting the settings
		// screen match the result to its request.
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		ConfigPasswordInput input = Robolectric.buildActivity(ConfigPasswordInput.class, intent).setup().get();
		type(input, "1234");
		// The second entry is the confirmation. Only when it matches the first is the passcode
		// saved and the keypad finished, which the next wait relies on.
		type(input, "1234");
		TestEnv.waitFor(input::isFinishing);
		assertEquals("1234", ProfileTest.cfg(ConfigKey.Password));
		assertEquals("Y", ProfileTest.cfg(ConfigKey.PasswordLock));
		assertTrue(FdrApplication.passwordLock);
		// The check box is only updated from the keypad's result, so without handing the result
		// back, the checked assertion would fail.
		shadowOf(settings).receiveResult(intent, shadowOf(input).getResultCode(), null);
		assertTrue(lock.isChecked());

		// Unchecking turns the lock off directly, with no passcode screen started.
		lock.performClick();
		// the settings thread saves "N", then clears the flag: wait for the flag, the last of the two
		TestEnv.waitFor(() -> !FdrApplication.passwordLock);
		assertEquals("N", ProfileTest.cfg(ConfigKey.PasswordLock));
		// checked again, then the passcode screen cancelled: the lock stays off
		lock.performClick();
		TestEnv.waitFor(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
		// A cancelled result from the passcode screen leaves the check box unchecked, even though
		// the click had checked it.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(lock.isChecked());
	}

	@Test
	public void passcodesThatDifferAreNotSaved() throws Exception {
		// Built with no intent, as the keypad is not opened from the settings screen here.
		ConfigPasswordInput input = Robolectric.buildActivity(ConfigPasswordInput.class).setup().get();
		type(input, "1234");
		type(input, "4321");
		// A mismatch only shows a toast. The keypad stays open for another try, and nothing is
		// written, so the Password key still reads as unset ("").
		assertEquals(input.getString(R.string.PASSCODE_LABEL_FAIL_DESC), ShadowToast.getTextOfLatestToast());
		assertFalse(input.isFinishing());
		assertEquals("", ProfileTest.cfg(ConfigKey.Password));
	}

	/** Presses the digit keys, each into the box the keypad moved the focus to. */
	public static void type(Activity input, String code) {
		// Digit i goes into box txtPassword{i}, so "1234" fills txtPassword0 to txtPassword3 in
		// order.
		for (int i = 0; i < code.length(); i++) {
			// Robolectric keeps the activity's focus in its shadow: put it where the keys moved it
			shadowOf(input).setCurrentFocus(input.findViewById(id(input, "txtPassword" + i)));
			input.findViewById(id(input, "btnKey" + code.charAt(i))).performClick();
		}
	}

	/**
	 * Looks up a view id by name in the com.miritor package. getIdentifier returns 0 for an
	 * unknown name, so findViewById then yields null and the click fails.
	 */
	static int id(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", "com.miritor");
	}
}
