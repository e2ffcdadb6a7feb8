/*
 * Drives the photo preview in two ways. The first writes a 40×30 PNG into the chat's cache, hands
 * its URI back as the gallery's answer, opens ImagePreviewer with the intent the chat then starts,
 * and checks that OK returns that same URI. The second starts PreviewActivity with MENU_ID 11,
 * which must open the camera, and checks that a recreation and a rotation neither start the camera
 * again nor lose its answer.
 */
package com.miritor.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.miritor.R;
import com.miritor.cmn.ImagePreviewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics make Bitmap.compress write real PNG bytes, so the file written below holds an
 * image that can be decoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewerTest {

	@Test
	public void galleryPhotoIsPreviewedAndConfirmed() throws Exception {
		Message3Activity chat = Robolectric.buildActivity(Message3Activity.class).setup().get();
		File file = new File(chat.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri photo = Uri.fromFile(file);
		// the gallery's answer to the chat's pick (request 303)
		chat.onActivityResult(303, Activity.RESULT_OK, new Intent().setData(photo));

		// The chat answers the pick by starting a screen for a result; its intent is replayed here
		// into a real ImagePreviewer.
		Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
		ImagePreviewer previewer = Robolectric.buildActivity(ImagePreviewer.class, preview).setup().get();
		assertEquals(View.VISIBLE, previewer.findViewById(R.id.imgPhoto).getVisibility());

		previewer.findViewById(R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(previewer).getResultCode());
		assertEquals(photo, shadowOf(previewer).getResultIntent().getData());
	}

	@Test
	public void cameraIsStartedOnceAndItsAnswerStaysShown() throws Exception {
		// With MENU_ID 11 the first setup must already have started the camera, as the next
		// assertion demands.
		ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, new Intent().putExtra("MENU_ID", 11)).setup();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(preview.get()).getNextStartedActivity().getAction());
		// recreated while the camera is open: no second camera; the answer comes to the new screen
		preview.recreate();
		assertNull(shadowOf(preview.get()).getNextStartedActivity());
		// OK with no intent, as from a camera that kept the photo itself
		preview.get().onActivityResult(301, Activity.RESULT_OK, null);
		// turned: the same screen shows it, nothing is started
		PreviewActivity shown = preview.get();
		// setQualifiers changes the configuration and configurationChange delivers it; the
		// identity check below shows the screen takes the turn itself instead of being rebuilt.
		RuntimeEnvironment.setQualifiers("+land");
		preview.configurationChange();
		assertTrue(shown == preview.get() && shadowOf(shown).getNextStartedActivity() == null);
		shown.findViewById(R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
	}
}
