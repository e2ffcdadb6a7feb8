/*
 * Lets the user edit a short status text of at most 20 characters, prefilled from the stored
 * Condition config value, and sends it to the server as session request 1061 under body key "TD".
 * A watcher keeps a label showing the current length out of 20. The save button opens a progress
 * dialog and sends the request. The handler closes that dialog on any reply, and only a 1062 reply
 * with result 0 writes the text to the local config, returns RESULT_OK and closes the screen. A
 * timeout or any other result shows a toast and leaves the screen open for another try.
 */
package com.miritor.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;

public class ProfileToday  extends AFdrActivity {
	TextView name_length = null;	
	ProgressDialog pprogress = null;
	Button button;
	EditText today;
	TextView today_length;
	Context context;
    
	/**
	 * The limit of 20 is repeated as the "/20" text in LengthWatcher, so change both together.
	 */
	InputFilter[] in_filters = new InputFilter[] {
			new InputFilter.LengthFilter(20)
	};

    @Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.config_profile_today);
        
        context = this;
        
        SQLiteDatabase db = this.getWritableDatabase();
        
        today = (EditText) findViewById(R.id.txtProfileToday);
        button = (Button) findViewById(R.id.btnSave);
        today_length = (TextView)findViewById(R.id.txtProfileTodayLength);
        
        button.setOnClickListener(button_listener);  
        today.setFilters(in_filters);
        // The watcher is attached before the stored text is set, so the counter already shows the
        // stored length when the screen opens.
        today.addTextChangedListener(new LengthWatcher(today_length));
        today.setText(FdrConfig.getValue(db,FdrConfig.ConfigKey.Condition));
        // Puts the cursor after the prefilled text so typing appends to it.
        today.setSelection(today.length());
	}
    
    @Override public void onResume() {
    	super.onResume();
    	showKeyboardDelayed(today);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		hideKeyboard(today);
    }

	//
	// functions 
	//
	class LengthWatcher implements TextWatcher {
		TextView view;
		
		public LengthWatcher(TextView view) {
			this.view = view;
		}	

		public void afterTextChanged(Editable s) {
			// Counts chars of the whole field, for example "hello" gives "5/20".
			view.setText(s.toString().length() + "/20" );
		}	
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	    public void onTextChanged(CharSequence s, int start, int before, int count) { }
	}

	//
	// functions 
	//
	OnClickListener button_listener = new OnClickListener() {
		public void onClick(View v) {
			// The dialog is kept in a field because the handler dismisses it when the reply
			// arrives.
			pprogress = ProgressDialog.show(context, "Wait", "Saving...");
			saveProfile();
		}
	};
	
	public void saveProfile() {
		String txt_today = today.getText().toString();
		// Request code 1061; the handler below waits for reply code 1062.
		SesData profile = new SesData(1061);
		profile.putBodyVal("TD", txt_today);
		profile.setHandler(handler);
		SesManager.send(profile);
	}	
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log(".handler  : " + msg);
			// The dialog is dismissed before msg.what is checked, so replies with any code close
			// it.
			pprogress.dismiss();
			
			switch(msg.what) {
			case 1062:
				SesData result = (SesData) msg.obj;
				if( result.getRT() ==0 ) {
					SQLiteDatabase db = getWritableDatabase();
					// The value saved locally is read from the field again at reply time, not
					// taken from the request that was sent.
					FdrConfig.setValue(db, FdrConfig.ConfigKey.Condition, today.getText().toString());
					setResult(RESULT_OK);
					finish();
				} else if( result.getRT() == Errors.SES_TIMEOUT) {
					FdrUtil.toastTimeout(actContext);
				} else {
					log(".handler : SAVE FAIL "+result, null);
					toast(R.string.PROFILE_MSG_EMOTION_FAIL);
				}
				break;
			}
		}
	};		
}
