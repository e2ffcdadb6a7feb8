/*
 * Builds an AlertDialog list of icon rows for a dialog that the parent Activity manages by id.
 * Items and the listener must be set before createMenu; a tap dismisses the dialog through the
 * parent and reports the row's tag.
 */
package com.miritor.cmn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.miritor.obj.MenuListAdapter;
import com.miritor.obj.MenuListItem;

import java.util.ArrayList;

/**
 * A dialog of icon and title rows for an Activity-managed dialog id. A tap dismisses the dialog
 * and hands the row's action tag to the listener.
 */
public class IconContextMenu {

	public static interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	Activity parent;
	int dialogId;
	ArrayList<MenuListItem> items = new ArrayList<MenuListItem>();
	IconContextMenuOnClickListener listener;

	public IconContextMenu(Activity parent, int dialogId) {
		this.parent = parent;
		this.dialogId = dialogId;
	}

	public void addItem(Resources res, String title, int imageResourceId, int actionTag) {
		// the cast selects the Class<?> overload
		MenuListItem item = new MenuListItem(title, null, imageResourceId, MenuListItem.CheckBoxType.None, (Class<?>) null);
		// id carries the caller's action tag, which the click handler casts back to int.
		item.id = actionTag;
		items.add(item);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Meant to be returned from the Activity's onCreateDialog for dialogId, because a tap calls
	 * dismissDialog with that id.
	 */
	public Dialog createMenu(String title) {
		return new AlertDialog.Builder(parent)
				.setTitle(title)
				.setAdapter(new MenuListAdapter(parent, items), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						parent.dismissDialog(dialogId);
						// which is the tapped row's index in items, so the listener must be set
						// before the first tap.
						listener.onClick((int) items.get(which).id);
					}
				}).create();
	}
}
