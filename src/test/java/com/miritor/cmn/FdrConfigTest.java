/*
 * Checks the alert settings screen: clicking the switch in row 4 saves MsgIdlePopup as "Y" through
 * FdrConfig, and a newly opened screen shows that row checked while row 3 stays unchecked.
 */
package com.miritor.cmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.config.ConfigAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FdrConfigTest {

	@Test
	public void alertSwitchIsSavedInFdrConfigAndShownAgain() throws Exception {
		CheckBox idlePopup = row(4);
		assertFalse(idlePopup.isChecked());
		idlePopup.performClick();

		// the save runs on a ConfigThread worker
		for (int i = 0; i < 50 && FdrConfig.getValue(FdrApplication.getReadableDatabase(), FdrConfig.ConfigKey.MsgIdlePopup).equals(""); i++) {
			// Up to 50 polls of 100 ms, about 5 s, while the stored value still reads empty.
			Thread.sleep(100);
		}
		assertEquals("Y", FdrConfig.getValue(FdrApplication.getReadableDatabase(), FdrConfig.ConfigKey.MsgIdlePopup));
		// row builds a new activity each time, so this reads the saved value, not the state of the
		// clicked view.
		assertTrue(row(4).isChecked());
		assertFalse(row(3).isChecked());
	}

	/** the switch of the given row on a newly opened alert settings screen */
	private static CheckBox row(int position) {
		ConfigAlert alert = Robolectric.buildActivity(ConfigAlert.class).setup().get();
		ListView list = (ListView) alert.findViewById(R.id.config_alert_list);
		// populateItems creates the list's rows, so getChildAt finds them without a real layout
		// pass.
		shadowOf(list).populateItems();
		return (CheckBox) list.getChildAt(position).findViewById(R.id.config_alert_check);
	}
}
