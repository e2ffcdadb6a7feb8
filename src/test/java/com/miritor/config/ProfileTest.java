/*
 * Drives the Profile screen and the editors it opens, logged in as "me". Each change is checked
 * twice: in the request of type 1061 that TestEnv recorded, and in the FdrConfig values in the
 * app's database. Native graphics mode lets Bitmap really encode a PNG, so the photo test has a
 * decodable image file. The helpers are reused by other tests: login brings the app to an
 * authenticated session, open builds the screen, edit fills and saves an editor, text reads a
 * TextView, and cfg reads a config value.
 */
package com.miritor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.MiritorActivity;
import com.miritor.R;
import com.miritor.TestEnv;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrConfig.ConfigKey;
import com.miritor.cmn.ImagePreviewer;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The profile screen and the screens it opens, against the stand-in server, as user "me". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		login();
	}

	/** After TestEnv.start(): the launcher, until "me" is logged in (the main screen is not needed here). */
	static void login() throws Exception {
		// Launching MiritorActivity starts the login. Only SesManager.authed is awaited, so
		// whatever else the launcher starts is left to run.
		Robolectric.buildActivity(MiritorActivity.class).setup();
		TestEnv.waitFor(() -> SesManager.authed);
	}

	@After
	public void tearDown() throws Exception {
		TestEnv.stop();
	}

	@Test
	public void galleryPhotoIsPreviewedUploadedAndSaved() throws Exception {
		Profile profile = open();
		// A 40 by 30 ARGB PNG is written to the cache directory so that the picked URI points to a
		// real image.
		File file = new File(profile.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri photo = Uri.fromFile(file);
		profile.findViewById(R.id.imgProfilePhoto).performClick();
		// Item 0 of the photo dialog is the gallery pick; item 1, used in photoIsDeleted, removes
		// the photo.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

		// Once the pick returns, the profile starts ImagePreviewer. Its OK result and intent are
		// fed back the same way as the gallery result.
		Intent preview = shadowOf(profile).getNextStartedActivityForResult().intent;
		ImagePreviewer previewer = Robolectric.buildActivity(ImagePreviewer.class, preview).setup().get();
		previewer.findViewById(R.id.btnOk).performClick();
		shadowOf(profile).receiveResult(preview, shadowOf(previewer).getResultCode(), shadowOf(previewer).getResultIntent());

		// The Photo key is filled only after the upload and the profile request finish, so waiting
		// for it to be non-empty covers both steps.
		TestEnv.waitFor(() -> !cfg(ConfigKey.Photo).isEmpty());
		SesData sent = TestEnv.sent(1061);
		assertTrue(sent.getBodyString("PP").startsWith("https://img.photohost.example/files/"));
		// The saved thumbnail must be exactly the TP value that was sent to the server.
		assertEquals(sent.getBodyString("TP"), cfg(ConfigKey.PhotoThumb));
	}

	@Test
	public void photoIsDeleted() throws Exception {
		// Written directly to the database before the screen opens, so the profile starts out with
		// a photo to delete.
		FdrConfig.setValue(FdrApplication.getWritableDatabase(), ConfigKey.Photo, "https://img.photohost.example/files/1_profile.png");
		Profile profile = open();
		profile.findViewById(R.id.imgProfilePhoto).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		TestEnv.waitFor(() -> cfg(ConfigKey.Photo).isEmpty());
		// Deleting sends PP as an empty string and clears the Photo key.
		assertEquals("", TestEnv.sent(1061).getBodyString("PP"));
	}

	@Test
	public void searchByIdIsSaved() throws Exception {
		Profile profile = open();
		profile.findViewById(R.id.chkProfileIdSearch).performClick();
		TestEnv.waitFor(() -> cfg(ConfigKey.FdrIdSearch).equals("Y"));
		assertEquals("Y", TestEnv.sent(1061).getBodyString("SF"));
	}

	@Test
	public void pointsAreShown() throws Exception {
		Profile profile = open();
		// The points value (120) comes from the server after the screen opens, so the test waits
		// for the text rather than reading it once.
		TestEnv.waitFor(() -> text(profile, R.id.txtPoints).equals("120 points"));
	}

	@Test
	public void nameIsSavedOnTheServerAndInThePreferences() throws Exception {
		Profile profile = open();
		profile.findViewById(R.id.layName).performClick();
		ProfileName editor = edit(profile, ProfileName.class, R.id.txtProfileName, "Mee");
		TestEnv.waitFor(editor::isFinishing);
		assertEquals("Mee", TestEnv.sent(1061).getBodyString("NM"));
		assertEquals("Mee", cfg(ConfigKey.Nickname));
		// The name is also kept in the default shared preferences under FDRNAME, apart from the
		// config database.
		assertEquals("Mee", PreferenceManager.getDefaultSharedPreferences(profile).getString("FDRNAME", null));
	}

	@Test
	public void todayIsSaved() throws Exception {
		Profile profile = open();
		profile.findViewById(R.id.layToday).performClick();
		ProfileToday editor = edit(profile, ProfileToday.class, R.id.txtProfileToday, "Busy");
		TestEnv.waitFor(editor::isFinishing);
		assertEquals("Busy", TestEnv.sent(1061).getBodyString("TD"));
		assertEquals("Busy", cfg(ConfigKey.Condition));
	}

	@Test
	public void aliasIdIsCheckedThenRegistered() throws Exception {
		Profile profile = open();
		profile.findViewById(R.id.btnProfileIdRegist).performClick();
		Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
		ConfigFdrId fdrId = Robolectric.buildActivity(ConfigFdrId.class, intent).setup().get();
		EditText field = (EditText) fdrId.findViewById(R.id.fdr_id);
		field.setText("friend01");
		fdrId.findViewById(R.id.fdr_id_search).performClick();
		// "friend01" is already taken on the server, so the check reports it as in use, and
		// nothing is registered.
		TestEnv.waitFor(() -> text(fdrId, R.id.fdr_id_result).equals(fdrId.getString(R.string.ALIASID_STATUS_IN_USE)));

		field.setText("newid7");
		fdrId.findViewById(R.id.fdr_id_search).performClick();
		TestEnv.waitFor(() -> text(fdrId, R.id.fdr_id_result).equals(fdrId.getString(R.string.ALIASID_STATUS_OK)));
		// A second press of the same button after an OK check registers the id. The screen then
		// sends it under AI and finishes.
		fdrId.findViewById(R.id.fdr_id_search).performClick();
		TestEnv.waitFor(fdrId::isFinishing);
		assertEquals("newid7", TestEnv.sent(1061).getBodyString("AI"));
		assertEquals("newid7", cfg(ConfigKey.FdrId));

		// Handing the result back makes the profile reload its id, which then shows the new value.
		shadowOf(profile).receiveResult(intent, shadowOf(fdrId).getResultCode(), null);
		TestEnv.waitFor(() -> text(profile, R.id.txtProfileId).equals("newid7"));
	}

	static Profile open() throws Exception {
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		// Runs the work queued during setup, so the screen has settled before a test clicks it.
		TestEnv.idle();
		return profile;
	}

	/** The editor the profile started, with the given text typed and Save pressed. */
	static <T extends Activity> T edit(Profile profile, Class<T> cls, int field, String value) throws Exception {
		// Takes the next activity the profile started, so it must be called right after the click
		// that opened this editor.
		T editor = Robolectric.buildActivity(cls, shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
		((EditText) editor.findViewById(field)).setText(value);
		editor.findViewById(R.id.btnSave).performClick();
		return editor;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String cfg(ConfigKey key) {
		// Reads through a read-only handle. Keys never set come back as "".
		return FdrConfig.getValue(FdrApplication.getReadableDatabase(), key);
	}
}
