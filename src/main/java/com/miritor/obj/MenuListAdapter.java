/*
 * Binds a list of MenuListItem entries to rows inflated from one layout. It fills whichever icon,
 * title, description, checkbox and badge views the layout contains and hides the ones the item
 * leaves empty. Rows are recycled through a holder stored as the row tag. Check state is not
 * stored on the items but in a list of selected positions, which setSelection updates under the
 * current choice mode and getView reads back when each row is bound.
 */
package com.miritor.obj;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.obj.MenuListItem.CheckBoxType;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter {
	/**
	 * Builds its Intent once, when the row is bound, and starts it with the adapter's context on
	 * each tap.
	 */
	private class IntentListener implements View.OnClickListener {
		Intent intent;

		public IntentListener(Class<?> intentClass) {
			intent = new Intent(context, intentClass);
		}

		@Override
		public void onClick(View v) {
			FdrUtil.log("fdr_s", ".MenuListAdapter.IntentListener");
			context.startActivity(intent);
		}

	}

	Context context;
	LayoutInflater inflater;
	/**
	 * Default row layout, used by the constructors that take no layout id because they pass this
	 * field to init.
	 */
	int layout = R.layout.list_item;
	ArrayList<MenuListItem> items = new ArrayList<MenuListItem>();
	public View.OnClickListener itemClick;
	float titleSize = 0;
	float descSize = 0;
	/**
	 * Positions shown as checked; getView matches each row's position against this list, so a
	 * selection follows the position and not the item.
	 */
	ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	int choiceMode = ListView.CHOICE_MODE_MULTIPLE;

	public MenuListAdapter(Context context, int layout,
			ArrayList<MenuListItem> objects) {
		init(context, layout, objects);

	}

	public MenuListAdapter(Context context, int layout,
			String[] objects) {
		ArrayList<MenuListItem> menuItems = new ArrayList<MenuListItem>();
		if (objects != null) {
			for (String str : objects) {
				menuItems.add(new MenuListItem(str, null));
			}
		}
		init(context, layout, menuItems);

	}

	public MenuListAdapter(Context context, int layout,
			String[] objects, MenuListItem.CheckBoxType checkboxType) {
		ArrayList<MenuListItem> menuItems = new ArrayList<MenuListItem>();
		if (objects != null) {
			for (String str : objects) {
				// the cast selects the Class<?> overload
				menuItems.add(new MenuListItem(str, null, 0, checkboxType, (Class<?>) null));
			}
		}
		init(context, layout, menuItems);
	}

	public MenuListAdapter(Context context, ArrayList<MenuListItem> objects) {
		init(context, layout, objects);

	}

	public MenuListAdapter(Context context, String[] objects) {
		ArrayList<MenuListItem> menuItems = new ArrayList<MenuListItem>();
		if (objects != null) {
			for (String str : objects) {
				menuItems.add(new MenuListItem(str, null));
			}
		}
		init(context, layout, menuItems);

	};

	private void init(Context context, int textViewResourceId,
			ArrayList<MenuListItem> objects) {
		this.context = context;
		// The entries are copied into the adapter's own list, so a null array or list yields an
		// empty adapter and later changes to the caller's list do not show here.
		items.clear();
		if (objects != null)
			items.addAll(objects);
		layout = textViewResourceId;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MenuListItem getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		MenuListItem item = getItem(position);
		MenuListHolder holder = null;

		// A new row looks up its child views once and keeps them in a holder; any of them is null
		// when the layout lacks that id, so each use below is guarded.
		if (convertView == null) {
			row = inflater.inflate(layout, parent, false);
			holder = new MenuListHolder();
			holder.icon = (ImageView) row.findViewById(R.id.list_item_icon);
			holder.title = (CheckedTextView) row
					.findViewById(android.R.id.text1);
			holder.description = (TextView) row.findViewById(R.id.list_item_desc);
			holder.checkbox = (CheckBox) row.findViewById(R.id.list_item_check);
			holder.body = (LinearLayout) row.findViewById(R.id.list_item_body);
			holder.badge = (TextView) row.findViewById(R.id.list_item_badge);
			holder.position = position;

			// Adapter-wide sizes are applied only here, when a row is first inflated; recycled
			// rows keep the size they were created with.
			if (titleSize > 0)
				holder.title.setTextSize(titleSize);
			if (descSize > 0 && holder.description != null)
				holder.description.setTextSize(descSize);

			row.setTag(holder);

		} else {
			row = convertView;
			holder = (MenuListHolder) row.getTag();
		}

		if (holder.title != null) {
			// A per-item size in dip is converted to pixels and set in pixel units, overriding the
			// adapter-wide title size for this row.
			if (item.titleFontSize > 0)
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						new ImageHelper(context).convDip2Pixcel(item.titleFontSize));
			// Tags on the title, body and checkbox carry the row position, so code handling those
			// views can tell which item they belong to.
			holder.title.setTag(position);
			holder.title.setText(item.title);
		}
		if (holder.body != null) {
			holder.body.setTag(position);
		}
		if (holder.icon != null) {
			if (item.iconDrawableId > 0) {
				holder.icon.setImageResource(item.iconDrawableId);
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.GONE);
			}
		} else if (item.iconDrawableId > 0) {
			// Without an icon view, the icon is drawn at the left of the title instead.
			holder.title.setCompoundDrawablesWithIntrinsicBounds(
					item.iconDrawableId, 0, 0, 0);
		}
		if (!FdrUtil.isNullOrEmpty(item.badgeValue) && holder.badge != null) {
			holder.badge.setVisibility(View.VISIBLE);
			holder.badge.setText(item.badgeValue);
		} else if (holder.badge != null) {
			holder.badge.setVisibility(View.GONE);
		}
		if (item.targetIntent != null
				&& item.checkboxType.equals(CheckBoxType.None))
			row.setOnClickListener(new IntentListener(item.targetIntent));
		else {
			// A recycled row drops the previous item's target; unclickable, it leaves the tap
			// to the list.
			row.setOnClickListener(null);
			row.setClickable(false);
		}

		if (item.checkboxType != CheckBoxType.None) {
			// CheckBox and Radio keep this default drawable; the three other checked types each
			// swap in their own.
			int checkboxDrawableId = R.drawable.checkbox;
			if (item.checkboxType == CheckBoxType.PopupButton)
				checkboxDrawableId = R.drawable.checkbox_pop;
			else if (item.checkboxType == CheckBoxType.MultiChoiceButton) {
				checkboxDrawableId = R.drawable.chk_circle;
			} else if (item.checkboxType == CheckBoxType.SingleChoiceButton) {
				checkboxDrawableId = R.drawable.chk_circle2;

			}

			if (holder.checkbox != null) {
				holder.checkbox.setButtonDrawable(checkboxDrawableId);
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.checkbox.setTag(position);
				// The listener is replaced on every bind, so a recycled checkbox never reports to
				// the previous item's listener.
				if (item.checkListener != null)
					holder.checkbox.setOnCheckedChangeListener(item.checkListener);
				else {
					holder.checkbox.setOnCheckedChangeListener(null);
				}
				// Check state comes from selectedPositions, not from the item: position 3 shows
				// checked only if 3 was passed to setSelection.
				holder.checkbox.setChecked(selectedPositions.contains(position));
			} else if (holder.title != null) {
				// Without a checkbox view, the checkbox drawable takes the title's left drawable
				// slot and replaces any icon set there above.
				holder.title.setCompoundDrawablesWithIntrinsicBounds(
						checkboxDrawableId, 0, 0, 0);
			}
		} else if (holder.checkbox != null) {
			holder.checkbox.setVisibility(View.GONE);
		}

		if (holder.description != null) {
			if (!FdrUtil.isNullOrEmpty(item.description)) {
				holder.description.setVisibility(View.VISIBLE);

				holder.description.setText(item.description);
			} else
				holder.description.setVisibility(View.GONE);
		}
		return row;
	}

	public void setTitleSize(double size_dip) {
		this.titleSize = new ImageHelper(context).convDip2Pixcel(size_dip);
	}

	public void setDescriptionSize(double size_dip) {
		this.descSize = new ImageHelper(context).convDip2Pixcel(size_dip);
	}

	public void setSelection(int position) {
		// Single mode keeps one selection: with [2] selected, setSelection(5) leaves [5], while
		// multiple mode gives [2, 5]. A repeated position is not added twice.
		if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
			selectedPositions.clear();
		}
		if (!selectedPositions.contains(position)) {
			selectedPositions.add(position);
		}
		notifyDataSetChanged();
	}

	public void setChoiceMode(int choiceMode) {
		// Any other mode value is ignored, and switching mode does not clear positions already
		// selected.
		if (choiceMode == ListView.CHOICE_MODE_MULTIPLE
				|| choiceMode == ListView.CHOICE_MODE_SINGLE)
			this.choiceMode = choiceMode;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		itemClick = listener;
	}

	public class MenuListHolder {
		ImageView icon;
		CheckedTextView title;
		LinearLayout body;
		TextView description;
		CheckBox checkbox;
		TextView badge;
		int position = 0;
	}
}
