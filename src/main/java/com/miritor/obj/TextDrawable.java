/*
 * Draws a short grey text in the system's scaled font size, sized from the text's measured extent.
 */
package com.miritor.obj;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A text label as a drawable, such as the letters under a keypad digit. It sets its own bounds,
 * so it also shows through setCompoundDrawables.
 */
public class TextDrawable extends Drawable {

	private final String text;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextDrawable(String text) {
		this.text = text;
		paint.setColor(Color.GRAY);
		// 12 scaled pixels, so the size follows the user's font scale; system resources are used,
		// so no Context is needed.
		paint.setTextSize(12 * Resources.getSystem().getDisplayMetrics().scaledDensity);
		// Bounds are set from the measured size, because setCompoundDrawables uses a drawable's
		// bounds as they are.
		setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
	}

	@Override
	public void draw(Canvas canvas) {
		// ascent is negative, so top minus ascent puts the baseline low enough for the tallest
		// glyphs to start at the bounds' top.
		canvas.drawText(text, getBounds().left, getBounds().top - paint.ascent(), paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) Math.ceil(paint.measureText(text));
	}

	@Override
	public int getIntrinsicHeight() {
		// From ascent to descent, the height covers the font's full line without extra leading.
		return (int) Math.ceil(paint.descent() - paint.ascent());
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Antialiased text over a transparent background has partly transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
