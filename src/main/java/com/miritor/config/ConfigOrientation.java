/*
 * Lets the user pick a screen orientation (sensor, portrait or landscape) from a single-choice
 * list, with the current setting preselected. The starting value comes from
 * FdrApplication.screenOrientation or, when that is -1, from the system auto-rotate setting. A tap
 * stores the chosen ActivityInfo constant in FdrConfig and in FdrApplication, then closes the
 * screen.
 */
package com.miritor.config;

import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrUtil;

/**
 * 화면 방향을 설정합니다.
 */
public class ConfigOrientation extends AFdrActivity {

	FdrConfig.Orientation direction = FdrConfig.Orientation.Auto;
	
	/** 리스트뷰 */
	ListView list = null;
	
	/** 화면 방향 설정값 */
	int screenOrientation = FdrApplication.screenOrientation;
	
	/** 리스트 위치별 화면 방향 */
	final int[] arrOrientation = {
			ActivityInfo.SCREEN_ORIENTATION_SENSOR,
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
	};
	
	/** 인덱스매핑 */
	SparseIntArray mapPosition = new SparseIntArray();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_direction);
		
		// 인덱스 매핑
		mapPosition.clear();
		// mapPosition is the inverse of arrOrientation and gives the list row for a stored
		// constant. Both must follow the row order of R.array.orientations.
		mapPosition.put(ActivityInfo.SCREEN_ORIENTATION_SENSOR, 0);
		mapPosition.put(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 1);
		mapPosition.put(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 2);
		
		// 현재 화면 방향을 구한다.
		this.screenOrientation = FdrApplication.screenOrientation;
		try {
			// -1 means no stored choice. The system ACCELEROMETER_ROTATION value 1 (auto-rotate
			// on) maps to SENSOR and any other value to PORTRAIT. A missing setting throws, and
			// that also gives PORTRAIT.
			if (FdrApplication.screenOrientation == -1) {
				int rotation = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
				if (rotation == 1) this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				else this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;				
			}
		} catch (Exception ex) {
			this.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;				
		}
		FdrUtil.log("ConfigDirection.screenOrientation=" + this.screenOrientation);

		// 화면 방향 리스트
		list = (ListView) findViewById(R.id.config_direction_list);
		list.setDividerHeight(1);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.orientations, R.layout.config_direction_list);
		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(listener);
		
		// 설정되어 있는 값으로 체크시킨다.
		if (mapPosition.get(this.screenOrientation, -1) > -1) {
			list.setItemChecked(mapPosition.get(this.screenOrientation), true);
		}
	}


	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// 설정저장
			SQLiteDatabase db = getWritableDatabase();
			// The tapped row indexes arrOrientation, and the constant is saved as its decimal
			// string; for example, row 2 saves LANDSCAPE as "0".
			FdrConfig.setValue(db, FdrConfig.ConfigKey.Orientation, "" + arrOrientation[position]);
			FdrApplication.screenOrientation = arrOrientation[position];
			
			// 설정후 종료
			finish();
		}
	};

	protected void onDestroy() {
		super.onDestroy();
	}
	
}
