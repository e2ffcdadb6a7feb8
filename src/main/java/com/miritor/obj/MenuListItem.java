/*
 * Holds the data for one menu row as public fields that MenuListAdapter reads while binding: text,
 * icon, badge, checkbox style, an activity class to open and optional listeners. Each constructor
 * fills a different subset through init and leaves the rest at their defaults.
 */
package com.miritor.obj;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

public class MenuListItem {

	public enum CheckBoxType {
		None, CheckBox, PopupButton, Radio, SingleChoiceButton, MultiChoiceButton
	}

	public String title;
	public String description;
	/**
	 * 0 means no icon; the adapter shows an icon only for ids above 0.
	 */
	public int iconDrawableId = 0;
	public String badgeValue;
	int checkboxDrawableId = 0;
	/**
	 * None means no checkbox, and only items of this type get the adapter's activity launch on
	 * tap.
	 */
	public CheckBoxType checkboxType = CheckBoxType.None;
	public Class<?> targetIntent;
	/**
	 * In dip; 0 or less keeps the adapter's title size.
	 */
	public double titleFontSize = 0;
	public long id = -1;
	public View.OnClickListener targetListener;
	public CompoundButton.OnCheckedChangeListener checkListener;

	public MenuListItem() {
	}

	public MenuListItem(String title, String description) {
		this.init(title, description, 0, null);
	}

	public MenuListItem(String title, String description,
			Class<Intent> targetIntent) {
		this.init(title, description, 0, null);
		this.targetIntent = targetIntent;
	}

	public MenuListItem(String title, String description,
			View.OnClickListener targetListener) {
		this.init(title, description, 0, null);
		this.targetListener = targetListener;
	}

	public MenuListItem(String title, double titleFontSize,
			View.OnClickListener targetListener) {
		this.init(title, description, iconDrawableId, null);
		this.titleFontSize = titleFontSize;
		this.targetListener = targetListener;
	}

	/**
	 * A CheckBoxType argument also fits the Object badge overload below, and Java picks this one
	 * as more specific. A bare null last argument must be cast to choose between this and the
	 * listener overload.
	 */
	public MenuListItem(String title, String description, int iconDrawableId,
			CheckBoxType checkboxType, Class<?> targetIntent) {
		this.init(title, description, iconDrawableId, checkboxType);
		this.targetIntent = targetIntent;
	}

	public MenuListItem(String title, String description, int iconDrawableId,
			Object badge, Class<?> targetIntent) {
		this.init(title, description, iconDrawableId, null);
		// A null badge leaves badgeValue null, so the adapter hides the badge view; any other
		// object shows its toString text.
		if (badge != null)
			this.badgeValue = badge.toString();
		this.targetIntent = targetIntent;
	}

	public MenuListItem(String title, String description, int iconDrawableId,
			CheckBoxType checkboxType, CompoundButton.OnCheckedChangeListener checkListener) {
		this.init(title, description, iconDrawableId, checkboxType);
		this.checkListener = checkListener;

	}

	private void init(String title, String description, int iconDrawableId,
			CheckBoxType checkboxType) {
		this.title = title;
		this.description = description;
		this.iconDrawableId = iconDrawableId;
		// A null type keeps the None default.
		if (checkboxType != null)
			this.checkboxType = checkboxType;
	}

}
