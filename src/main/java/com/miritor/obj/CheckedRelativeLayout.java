/*
 * Lets a row layout act as a Checkable by passing every check query and change on to one child
 * view. The child's id comes from an XML attribute; the child is looked up on first use and kept
 * afterwards.
 */
package com.miritor.obj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.miritor.cmn.FdrUtil;

public class CheckedRelativeLayout extends RelativeLayout implements Checkable {
	String NS = "http://schemas.android.com/apk/res/com.miritor";
	String ATTR = "checkable";
	Checkable checkable;
	int checkableId;

	public CheckedRelativeLayout(Context context) {
		super(context);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the child's id from the XML attribute, or 0 when the attribute is absent.
		this.checkableId = attrs.getAttributeResourceValue(NS, ATTR, 0);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.checkableId = attrs.getAttributeResourceValue(NS, ATTR, 0);
	}

	@Override
	public boolean isChecked() {
		Checkable chk = getCheckableView();
		return chk != null && chk.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		Checkable chk = getCheckableView();
		if (chk != null)
			chk.setChecked(checked);
	}

	@Override
	public void toggle() {
		Checkable chk = getCheckableView();
		FdrUtil.log("fdr_s", "ddddddddddd : " + chk);
		if (chk != null) {
			chk.toggle();
		}
	}

	private Checkable getCheckableView() {
		// Only a found view is cached, so a missing child is searched for again on every call.
		if (this.checkable == null) {
			this.checkable = (Checkable) findViewById(checkableId);
		}
		return this.checkable;
	}
}
