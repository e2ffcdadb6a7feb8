/*
 * A full-screen translucent dialog built from R.layout.dialog, with a title, a message, an OK
 * button and a cancel button. Cancel dismisses the dialog unless the caller replaces its listener.
 * Back press is routed through the cancel button. Text messages are passed through
 * FdrUtil.encodeMsg with an icon size in pixels.
 */
package com.miritor.cmn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miritor.R;

/**
 * Dialog for notice(with icon)
 */
public class FdrDialog extends Dialog
{
	/**
	 * Icon width in dp. setMessage converts it to pixels for the current screen before using it.
	 */
	private final double ICON_WIDTH = 21.31;


	protected TextView title;
	protected TextView message;
	protected Button ok;
	protected Button cancel;
	Context context;

	public FdrDialog(Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		setContentView(R.layout.dialog);

		this.context = context;

		title = (TextView) findViewById(R.id.dialog_title);
		message = (TextView) findViewById(R.id.dialog_message);
		ok = (Button) findViewById(R.id.dialog_ok);
		cancel = (Button) findViewById(R.id.dialog_cancel);
		// Default behaviour only. setOnCancelListener replaces it, and the replacement must
		// dismiss the dialog itself if that is wanted.
		cancel.setOnClickListener(listenerCancel);
	}
	
	protected FdrDialog getThis()
	{
		return this;
	}

	public void setMessage(CharSequence message)
	{
		ImageHelper imageHelper = new ImageHelper(context);
		int iconFactor = imageHelper.convDip2Pixcel(ICON_WIDTH);
		this.message.setText(FdrUtil.encodeMsg(message, iconFactor));
	}

	public void setMessage(final int resid)
	{
		message.setText(resid);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		this.title.setText(title);
	}
	
	@Override
	public void setTitle(final int resid)
	{
		title.setText(resid);
	}

	/**
	 * Despite its name, this sets the OK button's click listener. It has nothing to do with the
	 * dialog being shown.
	 */
	public void setOnShowListener(View.OnClickListener listener)
	{
		ok.setOnClickListener(listener);
	}

	public void setOnCancelListener(View.OnClickListener listener)
	{
		cancel.setOnClickListener(listener);
	}

	@Override
	public void onBackPressed()
	{
		if (cancel != null)
		{
			// Back press behaves like a cancel click, so a custom cancel listener also runs on
			// back.
			cancel.performClick();
		}
		else
		{
			super.onBackPressed();
			try
			{
				((Activity)context).onBackPressed();
			}
			catch(Exception ignore) {}
		}
	}

	protected View.OnClickListener listenerCancel = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Inside the anonymous listener, getThis returns the enclosing dialog.
			getThis().dismiss();
		}
	};
}
