/*
 * Shows a display-settings list with two rows, screen orientation and chat-room font size, and
 * each row's checkbox opens a single-choice dialog. onCreate works out the current orientation,
 * builds both dialogs, and then calls init to fill the list. Picking a dialog item writes the
 * value to the config database with FdrConfig.setValue, updates the matching static field,
 * dismisses the dialog and calls init again so the row shows the new value. Dismissing a dialog
 * unchecks the checkbox that opened it, which the checked-change listener stored when it showed
 * the dialog.
 */
package com.miritor.config;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrUtil;
import com.miritor.obj.MenuListAdapter;
import com.miritor.obj.MenuListItem;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 설정&gt;디스플레이
 */
public class ConfigDisplay extends AFdrActivity {
	ListView list;

	AlertDialog.Builder oBuilder = null; //화면 방향 대화상자 빌더.
	AlertDialog oDialog = null; //화면 방향 대화상자.
	AlertDialog.Builder fsBuilder = null; //글꼴 크기 대화상자 빌더.
	AlertDialog fsDialog = null; //글꼴 크기 대화상자.
	AlertDialog nullDialog = null;

	Context context;
	/**
	 * Clicking dialog row i saves the orientation at index i here, so this order must match
	 * R.array.orientations and mapPosition.
	 */
	int[] arrOrientation = {SCREEN_ORIENTATION_SENSOR, SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_LANDSCAPE}; //가능한 화면 방향.

	SparseIntArray arrPosition = new SparseIntArray(); //선택된 방향 index.

	CheckBox orientationCheckbox, fontSizeCheckbox; //체크된 옵션.

	/**
	 * This copy of the static value is taken when the object is built and taken again in onCreate.
	 */
	int screenOrientation = FdrApplication.screenOrientation;

	String[] fontSizeNames;
	double[] fontSizes;

	//화면 방향 값 -> 방향 목록 index.
	SparseIntArray mapPosition = new SparseIntArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config_direction);
		
		context = this;

		// init uses these entries to pick the orientation label; SparseIntArray.get returns 0 for
		// a missing key, so any other orientation value shows label 0.
		mapPosition.clear();
		mapPosition.put(SCREEN_ORIENTATION_SENSOR, 0);
		mapPosition.put(SCREEN_ORIENTATION_PORTRAIT, 1);
		mapPosition.put(SCREEN_ORIENTATION_LANDSCAPE, 2);

		// When the app has no explicit orientation, the system auto-rotate setting decides: 1 maps
		// to SENSOR and any other value to PORTRAIT. If reading the setting throws, PORTRAIT is
		// used as well.
		screenOrientation = FdrApplication.screenOrientation;
		try {
			if (FdrApplication.screenOrientation == SCREEN_ORIENTATION_UNSPECIFIED) {
				int rotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
				if (rotation == 1)
					screenOrientation = SCREEN_ORIENTATION_SENSOR;
				else
					screenOrientation = SCREEN_ORIENTATION_PORTRAIT;
			}
		} catch (Exception ex) {
			screenOrientation = SCREEN_ORIENTATION_PORTRAIT;
		}

		list = (ListView)findViewById(R.id.config_direction_list);

		// Both dialogs must exist before init runs, because init reads fontSizes and
		// fontSizeNames, which initFontSizeDialog fills.
		initOrientationDialog();
		initFontSizeDialog();

		init();
	}

	/**
	 * Builds a new adapter each time it runs. It runs from onCreate and after every dialog choice,
	 * so the row summaries always show the current values.
	 */
	void init() {
		String[] arrMenu = getResources().getStringArray(R.array.config_display_menu);
		String[] arrOrientation = getResources().getStringArray(R.array.orientations);

		ArrayList<MenuListItem> items = new ArrayList<MenuListItem>();

		items.add(new MenuListItem(
				arrMenu[0]
				, arrOrientation[mapPosition.get(screenOrientation)]
				, 0
				, MenuListItem.CheckBoxType.PopupButton
				, orientationListener
				));

		// indexOf compares doubles exactly, so a stored size that is not exactly in fontSizes
		// gives -1, and the second name is shown.
		int sizeIndex = ArrayUtils.indexOf(fontSizes, FdrConfig.chatroomFontSize);
		if (sizeIndex < 0) sizeIndex = 1;

		items.add(new MenuListItem(
					arrMenu[1]
					, fontSizeNames[sizeIndex]
					, 0
					, MenuListItem.CheckBoxType.PopupButton
					, fontSizeListener
					));

		MenuListAdapter adapter = new MenuListAdapter(this, items);
		list.setAdapter(adapter);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * 화면 방향 다이얼로그를 생성함.
	 */
	void initOrientationDialog() {
		// The checked item is -1, so no row starts selected, and the builder gets no click
		// listener. Clicks are handled by the ListView item listener set below, where position
		// indexes arrOrientation.
		ListAdapter adapter = new MenuListAdapter
						(context, context.getResources().getStringArray(R.array.orientations));
		oBuilder = new AlertDialog.Builder(this);
		oBuilder.setTitle(FdrUtil.getString(R.string.SETTING_ORIENTATION_TITLE));
		oBuilder.setSingleChoiceItems(adapter, -1, null);
		oDialog = oBuilder.create();

		oDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log(".oDialog.onItemClick");

				//환경 변수에 설정.
				SQLiteDatabase db = getWritableDatabase();
				// The value is stored as the decimal string of the orientation constant. The
				// static field is also set, so code that reads FdrApplication.screenOrientation
				// sees the choice without going back to the database.
				FdrConfig.setValue(db, FdrConfig.ConfigKey.Orientation, String.valueOf(arrOrientation[position]));
				screenOrientation = arrOrientation[position];
				FdrApplication.screenOrientation = screenOrientation;
				// Dismissing runs the dismiss listener, which unchecks the row checkbox before
				// init replaces the list.
				oDialog.dismiss();

				//리스트 갱신.
				init();
			}
		});

		oDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// orientationCheckbox is assigned right after show(), so it is set by the time the dialog
				// can be dismissed.
				orientationCheckbox.setChecked(false);
			}
		});

		arrPosition.clear();
		arrPosition.put(SCREEN_ORIENTATION_SENSOR, 0);
		arrPosition.put(SCREEN_ORIENTATION_PORTRAIT, 1);
		arrPosition.put(SCREEN_ORIENTATION_LANDSCAPE, 2);
	}

	/**
	 * 글꼴 크기 다이얼로그를 생성함.
	 */
	void initFontSizeDialog() {
		// The two string arrays run in parallel: name i labels size i. An entry that is not a
		// number makes parseDouble throw out of onCreate.
		fontSizeNames = getResources().getStringArray(R.array.chatroom_font_size_names);
		String[] arrfontSizes = getResources().getStringArray(R.array.chatroom_font_sizes);
		fontSizes = new double[arrfontSizes.length];
		for (int i=0; i<arrfontSizes.length; i++)
			fontSizes[i] = Double.parseDouble(arrfontSizes[i]);

		ArrayList<MenuListItem> items = new ArrayList<MenuListItem>();
		// The loop is bounded by the names array, so the sizes array needs at least as many
		// entries.
		for (int i=0; i<fontSizeNames.length; i++)
			items.add(new MenuListItem(fontSizeNames[i], fontSizes[i], null));

		MenuListAdapter adapter = new MenuListAdapter(context, items);
		DialogInterface.OnClickListener itemClick
			= new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int position) {
				log(".fsDialog.onItemClick");
				// If saving fails, the exception is only logged; dismiss and init are skipped and
				// the dialog stays open.
				try {
					//환경 변수에 설정.
					SQLiteDatabase db = getWritableDatabase();
					FdrConfig.setValue(db, FdrConfig.ConfigKey.ChatroomFontSize, String.valueOf(fontSizes[position]));

					//환경변수에 넣고, 다이얼로그를 닫고, 리스트도 갱신.
					FdrConfig.chatroomFontSize = fontSizes[position];
					log(" msgFontSize=" + FdrConfig.chatroomFontSize);
					dialog.dismiss();
					init();
				} catch (Exception ex) {
					log(ex.toString());
				}
			}
		};

		fsBuilder = new AlertDialog.Builder(this);
		fsBuilder.setTitle(FdrUtil.getString(R.string.SETTINGS_DISPLAY_FONT_SIZE_TITLE));
		// Unlike the orientation dialog, clicks come through the builder listener, whose position
		// argument indexes fontSizes.
		fsBuilder.setSingleChoiceItems(adapter, -1, itemClick);
		fsDialog = fsBuilder.create();
		fsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// fontSizeCheckbox is assigned by fontSizeListener when it shows this dialog.
				fontSizeCheckbox.setChecked(false);
			}
		});

		arrPosition.clear();
		arrPosition.put(SCREEN_ORIENTATION_SENSOR, 0);
		arrPosition.put(SCREEN_ORIENTATION_PORTRAIT, 1);
		arrPosition.put(SCREEN_ORIENTATION_LANDSCAPE, 2);
	}

	CompoundButton.OnCheckedChangeListener orientationListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking the box opens the dialog and remembers the box. Unchecking calls hide, not
			// dismiss, so the dismiss listener does not run on that path.
			if (isChecked) {
				oDialog.show();
				orientationCheckbox = (CheckBox)buttonView;
			} else
				oDialog.hide();
		}
	};

	CompoundButton.OnCheckedChangeListener fontSizeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				fsDialog.show();
				fontSizeCheckbox = (CheckBox)buttonView;
			} else
				fsDialog.hide();
		}
	};
}
