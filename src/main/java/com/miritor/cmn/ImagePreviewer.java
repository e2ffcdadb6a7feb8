/*
 * Reuses PreviewActivity's gallery preview for an image handed in by intent.
 */
package com.miritor.cmn;

import android.content.Intent;
import android.os.Bundle;

import com.miritor.message.PreviewActivity;

/**
 * Shows the image at getIntent().getData() the way PreviewActivity shows a picked gallery image
 * (request 303). OK returns RESULT_OK with that uri, cancel RESULT_CANCELED.
 */
public class ImagePreviewer extends PreviewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Feeds the incoming uri into the parent's gallery-result path right after creation, as if
		// the user had just picked it, so no picker is shown.
		onActivityResult(ReqCodes.GALLERY_IMAGE, RESULT_OK, new Intent().setData(getIntent().getData()));
	}
}
