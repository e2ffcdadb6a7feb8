/*
 * Static shortcut to the default contact thumbnail that builds a fresh ImageHelper on the app
 * context for each call.
 */
package com.miritor.cmn;

import android.graphics.Bitmap;

public class ImageHelper2 {

	/**
	 * The default (no photo) thumbnail, cached on disk by ImageHelper.
	 */
	public static Bitmap getDefaultThumb(double dipSize) {
		return new ImageHelper(FdrManager.getAppContext()).getDefaultContactThumb(dipSize);
	}
}
