/*
 * Wires twelve key buttons in a container to one click handler. The handler turns the pressed
 * button's position in KEY_IDS into a key code and a DTMF tone by adding it to the 0 constants.
 * Call init once the container holds the keys, and set the listener before any press.
 */
package com.miritor.call;

import android.media.ToneGenerator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.miritor.R;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The in-call dial pad: the keys 0-9, * and # inside a container. Each press goes to the
 * listener as its key code and DTMF tone.
 */
public class Dialpad implements View.OnClickListener {

	/**
	 * In the order of KEYCODE_0..9, STAR, POUND, which TONE_DTMF_0..9, S, P follow too.
	 */
	private static final int[] KEY_IDS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3,
			R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9,
			R.id.buttonstar, R.id.buttonpound };

	private ViewGroup container;
	private OnDialKeyListener listener;

	public Dialpad(ViewGroup container) {
		this.container = container;
	}

	public void init() {
		// Every id must exist in the container, or findViewById returns null and init fails.
		for (int id : KEY_IDS) {
			container.findViewById(id).setOnClickListener(this);
		}
	}

	public void setOnDialKeyListener(OnDialKeyListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		// Example: buttonstar sits at index 10, which gives KEYCODE_0 + 10 and TONE_DTMF_0 + 10;
		// the KEY_IDS order makes those the star key code and the S tone.
		int idx = ArrayUtils.indexOf(KEY_IDS, view.getId());
		listener.onTrigger(KeyEvent.KEYCODE_0 + idx, ToneGenerator.TONE_DTMF_0 + idx);
	}

	public interface OnDialKeyListener {
		void onTrigger(int keyCode, int dialTone);
	}
}
