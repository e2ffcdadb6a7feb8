package com.miritor.config;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrUtil;

/**
 * 비밀번호 관리
 */
public class ConfigPassword extends AFdrActivity {
	
	CheckBox password_lock = null;
	//------------------- onCreate() --------------------------------//	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_password);
		
		password_lock = (CheckBox) findViewById(R.id.chkConfigPasswordLock);
		TextView password = (TextView) findViewById(R.id.mConfigPassword);
		// 비밀번호 잠금
		try {
			// 데이터 DB오픈
			SQLiteDatabase db = getReadableDatabase();
			// 초기값 설정
			boolean val = FdrConfig.getValue(db, FdrConfig.ConfigKey.PasswordLock).equals("Y");
			// Any failure while reading the setting is only logged, and the box is left unchecked.
			password_lock.setChecked(val);			
		} catch(Exception ex) {
			FdrUtil.log(ex.getMessage());
		}
		
		password_lock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 실행 쓰레드 처리
				ConfigThread cthread = new ConfigThread(password_lock_run);
				cthread.start();
			}
		});
		
		password.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ConfigPassword.this, ConfigPasswordInput.class);
				startActivityForResult(intent, 2);
			}
		});
		
	}
	
	/** 비밀번호 체크박스가 클릭되었을때의 처리 */
	Runnable password_lock_run = new Runnable() {
		public void run() {
			
			// The click has already toggled the box. Unchecked turns the lock off at once; checked
			// asks for a password first.
			if (!password_lock.isChecked()) {
				SQLiteDatabase db;
				// 데이터 DB오픈
				db = getWritableDatabase();
				
				FdrConfig.setValue(db, FdrConfig.ConfigKey.PasswordLock, "N");
				FdrApplication.passwordLock = false;
			}else {
				Intent intent = new Intent(ConfigPassword.this, ConfigPasswordInput.class);
				startActivityForResult(intent, 2); 
			}			
		}
	};
	
	// 암호 변경하기 위한 처리입니다.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 2 comes from both the checkbox and the password text. A confirmed entry
		// (RESULT_OK) checks the box; otherwise it shows the lock as it stands.
		if (requestCode == 2) if (resultCode == RESULT_OK) {
			password_lock.setChecked(true);
		} else {
			password_lock.setChecked(FdrApplication.passwordLock);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
