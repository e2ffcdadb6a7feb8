/*
 * Tests the passcode lock around trips to the background. lockOn writes the config rows and sets
 * the FdrApplication flags by hand, and each test then drives keypad and lock activities through
 * lifecycle steps with ActivityController. Stopping the last counted screen sets
 * FdrApplication.locked, resuming it starts PasswordLock for a result, and typing the stored
 * passcode clears the flag and finishes the lock. The second test checks that leaving and
 * reopening the lock screen itself still leaves the next return locked.
 */
package com.miritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.miritor.call.KeypadActivity;
import com.miritor.cmn.FdrConfig;
import com.miritor.config.PasswordTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PasswordLockTest {

	@Test
	public void comingBackFromTheBackgroundAsksForThePasscode() {
		lockOn(false);

		ActivityController<KeypadActivity> keypad = Robolectric.buildActivity(KeypadActivity.class).setup();
		// lockOn reset activityCount to zero, so stopping this one screen counts as going to the
		// background and must set locked.
		keypad.pause().stop();
		assertTrue(FdrApplication.locked);
		keypad.start().resume();

		Intent lock = shadowOf(keypad.get()).getNextStartedActivityForResult().intent;
		PasswordLock passwordLock = Robolectric.buildActivity(PasswordLock.class, lock).setup().get();
		PasswordTest.type(passwordLock, "1234");
		assertFalse(FdrApplication.locked);
		assertEquals(11, shadowOf(passwordLock).getResultCode());
		assertTrue(passwordLock.isFinishing());
	}

	@Test
	public void theLockScreenLeftAndOpenedAgainStillLocksTheNextReturn() {
		lockOn(true);

		ActivityController<KeypadActivity> keypad = Robolectric.buildActivity(KeypadActivity.class).setup();
		Intent intent = shadowOf(keypad.get()).getNextStartedActivityForResult().intent;
		keypad.pause();
		ActivityController<PasswordLock> lock = Robolectric.buildActivity(PasswordLock.class, intent).setup();
		// The keypad stops only after the lock screen is set up, in the order Android uses for
		// such a hand-off, so the count does not drop to zero between the two screens.
		keypad.stop();
		lock.pause().stop(); // the home key on the lock screen
		lock.restart().resume(); // back to it from the background
		PasswordTest.type(lock.get(), "1234");
		lock.pause();
		keypad.restart().resume();
		lock.stop().destroy();

		keypad.pause().stop(); // to the background and back: the passcode is asked again
		keypad.restart().resume();
		assertNotNull(shadowOf(keypad.get()).getNextStartedActivityForResult());
	}

	/** The passcode lock as ConfigPasswordInput leaves it, no counted screen visible. */
	static void lockOn(boolean locked) {
		FdrConfig.setValue(FdrApplication.getWritableDatabase(), FdrConfig.ConfigKey.PasswordLock, "Y");
		FdrConfig.setValue(FdrApplication.getWritableDatabase(), FdrConfig.ConfigKey.Password, "1234");
		FdrApplication.passwordLock = true;
		FdrApplication.locked = locked;
		FdrApplication.activityCount.set(0);
	}
}
