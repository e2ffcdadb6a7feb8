/*
 * Runs a four-box numeric code screen: on-screen digit buttons and hardware keys fill one digit
 * per box and move focus forward, and erase moves it back. Filling the last box joins the four
 * boxes and acts on step. Step 1 stores the code and asks for it again. Step 2 compares the two
 * entries and, on a match, saves them on a worker thread. Step 0 hands the code to checkPassword.
 * The worker posts to handler, which reports success and closes the screen with RESULT_OK.
 */
package com.miritor.config;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrUtil;

/**
 * Description : 비밀번호 설정 화면.<br />
 * 비밀번호를 2번 순차적으로 입력한다.<br />
 */
public class ConfigPasswordInput extends AFdrActivity {
	InputFilter[] in_filters;
	protected EditText[] password_input;
	String[] password_value;
	String password = new String();
	TextView guide1 = null;
	/** 1: first entry, 2: confirmation; 0: the lock screen (PasswordLock) checks the code */
	protected int step = 1;

	public ConfigPasswordInput() {
		super();
		// Each box accepts one character, so a box always holds at most one digit.
		in_filters = new InputFilter[]{new InputFilter.LengthFilter(1)};
		password_input = new EditText[4];
		password_value = new String[4];
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_passwordinput);

		final Resources res = getResources();
		Button b = null;

		guide1 = (TextView) findViewById(R.id.txtGuide1);

		// Keyboard (Button)
		for( int i=0 ; i<10 ; i++ ) {
			try {
				// Buttons are found by the names btnKey0 to btnKey9, and each button's tag is the
				// digit it enters; if a button is missing, b is null, the exception is swallowed
				// and that key stays inactive.
				b = (Button) findViewById(res.getIdentifier("btnKey"+i, "id", "com.miritor"));
				b.setOnClickListener(click_listener);
			} catch(Exception e) { }
		}

		// The erase button shares the digit listener and is told apart by its tag "E".
		ImageButton eraseButton = (ImageButton) findViewById(R.id.btnKey10);
		eraseButton.setOnClickListener(click_listener);

		EditText edit = null;
		for( int i=0 ; i<4 ; i++ ) {
			try {
				edit = (EditText) findViewById(res.getIdentifier("txtPassword"+i, "id", "com.miritor"));
				edit.setFilters(in_filters);
				edit.setInputType(InputType.TYPE_NULL);  /// hide keyboard(on screen)
				edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				// The array index matches the box's tag, which both listeners parse to find the
				// next or previous box.
				password_input[i] = edit;
				edit.setOnKeyListener(key_listener);
			} catch(Exception e) {
				FdrUtil.log(e.toString());
			}
		}
	}
	
	// Event Listeners
	View.OnClickListener click_listener = new View.OnClickListener() {
		public void onClick(View v) {
			EditText input = null;
			int inputId = 0;

			try {
				// The focused box's tag gives its index; with no focused box the cast or getTag
				// fails, so input falls back to txtPassword1 while inputId stays 0.
				input = (EditText) getCurrentFocus();
				inputId = Integer.parseInt(input.getTag().toString());
			} catch(Exception e) {
				input = (EditText) findViewById(R.id.txtPassword1);
			}
			if(v.getTag().equals("E")) {
				erasePassword(input);
			} else {
				// Clearing first means a tap replaces the box's digit instead of being blocked by
				// the one-character filter.
				input.setText("");
				input.append(v.getTag().toString());
				if(inputId < password_input.length-1)
					password_input[inputId+1].requestFocus();

				// Only a press into txtPassword3 tries to finish the entry; the joined string is
				// shorter than four when an earlier box is empty, e.g. "1","","3","4" gives "134"
				// and the invalid-code toast.
				if(input.equals(findViewById(R.id.txtPassword3))) {
					String p = "";
					for( int i=0 ; i<4 ; i++ ) {
						p += password_input[i].getText().toString();
					}

					if(step == 0) {
						checkPassword(p);
					} else if(step == 1) {
						if( p.length() == 4 ) {
							password = p;
							// All boxes are cleared and focus returns to the first, so the
							// confirmation starts from box 0.
							for(int i=3;i>-1;i--){
								password_input[i].setText("");
							}
							password_input[0].requestFocus();
							guide1.setText(FdrUtil.getString(R.string.PASSCODE_LABEL_CONFIRM_DESC));
							step = 2;
						} else {
							toast(FdrUtil.getString(R.string.PASSCODE_MSG_INVALID));
						}
					} else if(step == 2) {
						if(p.length() == 4) {
							// A mismatch only shows a toast: step stays 2 and the typed digits
							// stay in the boxes.
							if(p.equals(password)) {
								password_input[(inputId==0?4:0)].requestFocus();
								input.requestFocus();
								// The database write runs on PasswordThread; the screen closes
								// only when its handler message arrives.
								new PasswordThread(password).start();
							} else {
								toast(FdrUtil.getString(R.string.PASSCODE_LABEL_FAIL_DESC));
							}
						} else {
							toast(FdrUtil.getString(R.string.PASSCODE_MSG_INVALID));
						}
					}
				}
			}
		}
	};

	
	View.OnKeyListener key_listener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			EditText input = (EditText) v;
			String inputString = input.getText().toString();
			int inputId = Integer.parseInt(input.getTag().toString());
			
			// Handles hardware keys on release; returning false at the end lets the box process
			// the key itself as well.
			if(event.getAction()==KeyEvent.ACTION_UP) {
				if(keyCode==KeyEvent.KEYCODE_DEL) {
					erasePassword(input);
				} else if( inputString.matches("[^0-9]") ) {  // 0-9외의 문자를 입력할 시에 삭제
					input.setText("");
				} else if( ! inputString.equals("") && inputId < password_input.length-1) {
					password_input[inputId+1].requestFocus();
				}
			}
			return false;
		}
	};


	/**
	 * Step 0: the four digits typed on the lock screen. PasswordLock checks them.
	 */
	protected void checkPassword(String p) {
	}

	/**
	 * 현재 포커스된 칸을 지우고, 이미 비어 있으면 이전 칸을 지우고 그곳으로 이동한다.
	 */
	void erasePassword(EditText input) {
		EditText focused = null;
		int inputId = 0;
		
		try {
			// The input argument is not read: the box acted on is the focused one, or txtPassword1
			// at index 0. Example: focus on an empty box 2 clears box 1 and moves focus there,
			// while a box holding a digit is just cleared.
			focused = (EditText) getCurrentFocus();
			inputId = Integer.parseInt(focused.getTag().toString());
		} catch(Exception e) {
			focused = (EditText) findViewById(R.id.txtPassword1);
		}
		if( focused.getText().toString().equals("") && inputId > 0) {
			password_input[inputId-1].setText("");
			password_input[inputId-1].requestFocus();
			return ;
		} else
			focused.setText("");
	}
	
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Created together with the activity, so it runs on the main thread and can update the
			// UI once the worker's message arrives.
			toast(FdrUtil.getString(R.string.PASSCODE_MSG_SAVED));
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
	
	
	/**
	 * 비밀번호 설정 저장단계를 별도쓰레드로 처리
	 */
	class PasswordThread extends Thread {
		String password = new String();
		
		public PasswordThread(String p) {
			password = p;
		}
		
		@Override
		public void run() {
			try {
				SQLiteDatabase db = getWritableDatabase();
				// The lock flag is written before the code, then the in-memory flag is set; any
				// exception is only logged, no message is sent and the screen stays open.
				FdrConfig.setValue(db, FdrConfig.ConfigKey.PasswordLock, "Y");
				FdrConfig.setValue(db, FdrConfig.ConfigKey.Password, password);
				FdrApplication.passwordLock = true;
				handler.sendEmptyMessage(0);
			} catch(Exception e) {
				log(".PasswordThread : ", e);
			}
		}
	}
}
