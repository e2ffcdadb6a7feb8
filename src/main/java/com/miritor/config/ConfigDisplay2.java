/*
 * Display settings with three sections: an orientation list, a font-size list and a four-column
 * grid of chat-room backgrounds. The orientation and font-size rows open checkbox-driven
 * single-choice dialogs. A choice there is saved to the config database, set in a static field,
 * and followed by dismiss and a rebuild through init. A background tap changes only
 * FdrConfig.chatroomBackground in memory and the grid highlight; onDestroy writes that value to
 * the database. Dismissing the orientation dialog also calls setOrientation.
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
import android.widget.GridView;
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
public class ConfigDisplay2 extends AFdrActivity {
	ListView orientationMenu, fontSizeMenu;
	GridView backgroundGrid;

	AlertDialog.Builder oBuilder = null; //화면 방향 대화상자 빌더.
	AlertDialog oDialog = null; //화면 방향 대화상자.
	AlertDialog.Builder fsBuilder = null; //글꼴 크기 대화상자 빌더.
	AlertDialog fsDialog = null; //글꼴 크기 대화상자.
	AlertDialog nullDialog = null;

	Context context;
	/**
	 * Index i is the orientation saved when dialog row i is clicked. It matches the order in
	 * mapPosition and R.array.orientations.
	 */
	int[] arrOrientation = {SCREEN_ORIENTATION_SENSOR, SCREEN_ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_LANDSCAPE}; //가능한 화면 방향.

	SparseIntArray arrPosition = new SparseIntArray(); //선택된 방향 index.

	CheckBox orientationCheckbox, fontSizeCheckbox; //체크된 옵션.

	int screenOrientation = FdrApplication.screenOrientation;

	String[] fontSizeNames;
	double[] fontSizes;

	//화면 방향 값 -> 방향 목록 index.
	SparseIntArray mapPosition = new SparseIntArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This layout must hold the two lists and the grid found further down.
		setContentView(R.layout.config_display);
		
		context = this;

		// Turns an orientation constant into its label index for init. A key that is missing reads
		// as 0, the sensor label.
		mapPosition.clear();
		mapPosition.put(SCREEN_ORIENTATION_SENSOR, 0);
		mapPosition.put(SCREEN_ORIENTATION_PORTRAIT, 1);
		mapPosition.put(SCREEN_ORIENTATION_LANDSCAPE, 2);

		// With no explicit orientation, an auto-rotate setting of 1 gives SENSOR and anything else
		// gives PORTRAIT. A failed read also gives PORTRAIT.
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

		orientationMenu = (ListView)findViewById(R.id.config_orientation);
		fontSizeMenu = (ListView)findViewById(R.id.config_chatroom_font);
		backgroundGrid = (GridView)findViewById(R.id.config_chatroom_bgs);

		// The dialogs are built first because init reads fontSizes and fontSizeNames, which
		// initFontSizeDialog fills.
		initOrientationDialog();
		initFontSizeDialog();

		init();
	}

	/**
	 * Background taps are kept only in memory until this point, where the current number is saved
	 * as a decimal string. If the save fails, it is only logged and the database keeps its older
	 * value.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			FdrConfig.setValue
				(getWritableDatabase(), FdrConfig.ConfigKey.ChatroomBackground, Integer.toString(FdrConfig.chatroomBackground));
		} catch (Exception ex) {
			log(".onDestroy : " + ex);
		}
	}

	/**
	 * Each call builds new adapters for all three sections. It runs from onCreate and after each
	 * dialog choice, and every run re-applies the background highlight from
	 * FdrConfig.chatroomBackground.
	 */
	void init() {
		String[] arrMenu = getResources().getStringArray(R.array.config_display_menu);
		String[] arrOrientation = getResources().getStringArray(R.array.orientations);

		ArrayList<MenuListItem> itemsO = new ArrayList<MenuListItem>();
		ArrayList<MenuListItem> itemsF = new ArrayList<MenuListItem>();
		ArrayList<MenuListItem> itemsB = new ArrayList<MenuListItem>();

		itemsO.add(new MenuListItem(arrMenu[0]
					, arrOrientation[mapPosition.get(screenOrientation)]
					, 0
					, MenuListItem.CheckBoxType.PopupButton
					, orientationListener
					));

		// Exact double comparison: a stored size not found in fontSizes gives -1, and the second
		// size name is shown.
		int sizeIndex = ArrayUtils.indexOf(fontSizes, FdrConfig.chatroomFontSize);
		if (sizeIndex < 0) sizeIndex = 1;

		itemsF.add(new MenuListItem(arrMenu[1]
					, fontSizeNames[sizeIndex]
					, 0
					, MenuListItem.CheckBoxType.PopupButton
					, fontSizeListener
					));

		// Four backgrounds are looked up by name, bg_chatroom0 to bg_chatroom3, in package
		// com.miritor. A missing drawable yields id 0. The grid position is used directly as the
		// background number.
		for (int i=0; i<4; i++)
			itemsB.add(new MenuListItem(null, null
						, getResources().getIdentifier("bg_chatroom" + i, "drawable", "com.miritor")
						, MenuListItem.CheckBoxType.SingleChoiceButton
						, backgroundListener
						));

		MenuListAdapter adapterO = new MenuListAdapter(this, itemsO);
		orientationMenu.setAdapter(adapterO);

		MenuListAdapter adapterF = new MenuListAdapter(this, itemsF);
		fontSizeMenu.setAdapter(adapterF);

		// Four columns for the four background cells put them in a single row.
		backgroundGrid.setNumColumns(4);

		// Single choice mode lets setSelection mark just one cell in the custom item layout.
		MenuListAdapter adapterB = new MenuListAdapter(this, R.layout.config_display_bg_item, itemsB);
		adapterB.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		backgroundGrid.setAdapter(adapterB);

		// The tapped position becomes the background number, so tapping the third cell stores 2.
		// Nothing is written to the database here.
		backgroundGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log(".onItemClick : postition=" + position);
				((MenuListAdapter)parent.getAdapter()).setSelection(position);
				FdrConfig.chatroomBackground = position;
			}
		});

		// Restores the highlight after each rebuild, because the grid gets a new adapter.
		adapterB.setSelection(FdrConfig.chatroomBackground);
	}

	/**
	 * 화면 방향 다이얼로그를 생성함.
	 */
	void initOrientationDialog() {
		ListAdapter adapter = new MenuListAdapter
						(context, context.getResources().getStringArray(R.array.orientations));
		oBuilder = new AlertDialog.Builder(this);
		oBuilder.setTitle(FdrUtil.getString(R.string.SETTING_ORIENTATION_TITLE));
		// The checked item is -1, so no row starts selected, and the builder listener is null. The
		// ListView item listener below handles clicks, and position indexes arrOrientation.
		oBuilder.setSingleChoiceItems(adapter, -1, null);
		oDialog = oBuilder.create();

		oDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log(".oDialog.onItemClick");

				//환경 변수에 설정.
				SQLiteDatabase db = getWritableDatabase();
				// The orientation is saved as the decimal string of its constant. The static field
				// is updated so other readers get the new value at once.
				FdrConfig.setValue(db, FdrConfig.ConfigKey.Orientation, String.valueOf(arrOrientation[position]));
				screenOrientation = arrOrientation[position];
				FdrApplication.screenOrientation = screenOrientation;
				// Dismissing first runs the dismiss listener, which unchecks the box and calls
				// setOrientation; init then rebuilds the sections.
				oDialog.dismiss();

				//리스트 갱신.
				init();
			}
		});

		// Every dismissal runs this listener, including a cancel with no selection, so
		// setOrientation runs then too.
		oDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				orientationCheckbox.setChecked(false);
				setOrientation();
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
		// Name i labels size i. A non-numeric size entry makes parseDouble throw out of onCreate,
		// and there must be at least as many sizes as names.
		fontSizeNames = getResources().getStringArray(R.array.chatroom_font_size_names);
		String[] arrfontSizes = getResources().getStringArray(R.array.chatroom_font_sizes);
		fontSizes = new double[arrfontSizes.length];
		for (int i=0; i<arrfontSizes.length; i++)
			fontSizes[i] = Double.parseDouble(arrfontSizes[i]);

		ArrayList<MenuListItem> items = new ArrayList<MenuListItem>();
		for (int i=0; i<fontSizeNames.length; i++)
			items.add(new MenuListItem(fontSizeNames[i], fontSizes[i], null));

		MenuListAdapter adapter = new MenuListAdapter(context, items);
		DialogInterface.OnClickListener itemClick
			= new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int position) {
				log(".fsDialog.onItemClick");
				// A failure while saving is only logged; the dialog stays open and the list is not
				// rebuilt.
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
		// Here the builder listener handles clicks, and its position argument indexes fontSizes.
		fsBuilder.setSingleChoiceItems(adapter, -1, itemClick);
		fsDialog = fsBuilder.create();
		fsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// fontSizeListener sets fontSizeCheckbox when it shows the dialog, before any
				// dismissal can happen.
				fontSizeCheckbox.setChecked(false);
			}
		});

		arrPosition.clear();
		arrPosition.put(SCREEN_ORIENTATION_SENSOR, 0);
		arrPosition.put(SCREEN_ORIENTATION_PORTRAIT, 1);
		arrPosition.put(SCREEN_ORIENTATION_LANDSCAPE, 2);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	CompoundButton.OnCheckedChangeListener orientationListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking the box opens the dialog and records the box for the dismiss listener.
			// Unchecking uses hide, which does not run the dismiss listener.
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

	/**
	 * Checked changes on background cells take no action here; the grid item click listener
	 * records the choice instead.
	 */
	CompoundButton.OnCheckedChangeListener backgroundListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		}		
	};
}
