/*
 * Checks rules that the settings screens depend on, without any server: FdrConfig's defaults and
 * overwrites, the version comparison that ConfigVersion uses, and ConfigFdrId's local validation
 * of alias ids. The version comparison lives in a private nested class, so it is reached by
 * reflection. The alias test looks only at toasts, because a refused id never gets past the local
 * check.
 */
package com.miritor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrConfig.ConfigKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The rules the settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void fdrConfigReadsEmptyUntilSetAndKeepsTheLastValue() {
		SQLiteDatabase db = FdrApplication.getWritableDatabase();
		// An unset key reads as the empty string, not null.
		assertEquals("", FdrConfig.getValue(db, ConfigKey.MsgPopup));
		FdrConfig.setValue(db, ConfigKey.MsgPopup, "Y");
		// A second write replaces the first, so each key holds one value.
		FdrConfig.setValue(db, ConfigKey.MsgPopup, "N");
		assertEquals("N", FdrConfig.getValue(db, ConfigKey.MsgPopup));
		// Writing one key creates no value for another.
		assertEquals("", FdrConfig.getValue(db, ConfigKey.MsgRingMode));
		// the chat font size starts at one of the sizes the display screen offers
		String[] sizes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.chatroom_font_sizes);
		// Each offered size is parsed as a double, so "14" and "14.0" would both match a default
		// of 14.0.
		assertTrue(Arrays.stream(sizes).mapToDouble(Double::parseDouble).anyMatch(d -> d == FdrConfig.chatroomFontSize));
		assertEquals(0, FdrConfig.chatroomBackground);
	}

	@Test
	public void versionsCompareNumberByNumber() throws Exception {
		// Parts compare as numbers: 10 > 9, whereas comparing the strings would put "1.0.10"
		// first.
		assertTrue(compare("1.0.10", "1.0.9") > 0);
		assertTrue(compare("1.1", "1.0.9") > 0);
		// When the shared parts are equal, the version with an extra part is the greater one:
		// 1.0.1 > 1.0.
		assertTrue(compare("1.0.1", "1.0") > 0);
		assertEquals(0, compare("1.0.1", "1.0.1"));
		// The first part decides here: 0 < 1, whatever follows it.
		assertTrue(compare("0.9.9", "1.0") < 0);
	}

	/** ConfigVersion's own comparison of version.xml's VERSION with the installed versionName. */
	static int compare(String a, String b) throws Exception {
		// The binary name uses $ for the nested class. getDeclaredMethod also finds private
		// methods, and setAccessible lets them be called.
		Class<?> fdrVersion = Class.forName("com.miritor.config.ConfigVersion$FdrVersion");
		Method parse = fdrVersion.getDeclaredMethod("parse", String.class);
		Method compareTo = fdrVersion.getDeclaredMethod("compareTo", fdrVersion);
		parse.setAccessible(true);
		compareTo.setAccessible(true);
		// parse is invoked with a null receiver, so it has to be static. compareTo returns an int
		// that invoke boxes as an Integer.
		return (Integer) compareTo.invoke(parse.invoke(null, a), parse.invoke(null, b));
	}

	@Test
	public void aliasIdWithCapitalsOrTooShortIsRefused() {
		ConfigFdrId fdrId = Robolectric.buildActivity(ConfigFdrId.class).setup().get();
		EditText field = (EditText) fdrId.findViewById(R.id.fdr_id);
		// "Ab12" has a capital, "ab1" is one character short of the accepted "ab12", and "ab-12"
		// has a hyphen. Each input is passed as the assertion message, so a failure names it.
		for (String wrong : new String[] { "Ab12", "ab1", "ab-12" }) {
			// Clears earlier toasts, so the assertion sees only the toast from this input.
			ShadowToast.reset();
			field.setText(wrong);
			fdrId.findViewById(R.id.fdr_id_search).performClick();
			assertEquals(wrong, fdrId.getString(R.string.ALIASID_MSG_CHECK), ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		field.setText("ab12");
		fdrId.findViewById(R.id.fdr_id_search).performClick();
		// No toast means the id passed the local checks.
		assertNull(ShadowToast.getLatestToast());
	}
}
