/*
 * Lets the user edit the nickname, capped at 20 characters with a live "n/20" counter, and saves
 * it as session message 1061. On a successful reply, the handler stores the name in the local
 * config and in shared preferences under FDRNAME, reloads FdrManager vars and finishes with
 * RESULT_OK, so the profile screen that called it reloads. On a timeout or a failed reply, the
 * screen stays open with a toast.
 */
package com.miritor.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;

/**
 * 환경설정 > 프로필 > 닉네임 
 */
public class ProfileName extends AFdrActivity
{
    Context context;
    EditText name = null;
    TextView name_length = null;
    ProgressDialog pprogress = null;
    
    ImageHelper img_helper = null;
    
    /**
     * Caps input at 20 characters, matching the "/20" that LengthWatcher shows.
     */
    InputFilter[] in_filters = new InputFilter[] {new InputFilter.LengthFilter(20)}; // input filter
    
    Button button;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_profile_name);
       
        context = this;           
        
        SQLiteDatabase db = getWritableDatabase();
      
        
        name = (EditText)findViewById(R.id.txtProfileName);
        button = (Button)findViewById(R.id.btnSave);
        name_length = (TextView)findViewById(R.id.txtProfileNameLength);
       
        button.setOnClickListener(button_listener);
        
        name.setFilters(in_filters);
        // The watcher is attached before setText, so the counter reflects the stored nickname at
        // once, e.g. "abcd" shows "4/20".
        name.addTextChangedListener(new LengthWatcher(name_length));
        name.setText(FdrConfig.getValue(db, FdrConfig.ConfigKey.Nickname));
        // Puts the cursor after the loaded text.
        name.setSelection(name.length());
    }    
    
    View.OnClickListener button_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	// handler dismisses this dialog when a reply arrives.
        	pprogress = ProgressDialog.show(context, "Wait", "Saving...");
        	saveProfile();
        }
    };
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The keyboard is shown on resume and hidden on pause, so it does not stay up after the
        // user leaves the screen.
        showKeyboardDelayed(name);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        hideKeyboard(name);
    }


    
    
    class LengthWatcher implements TextWatcher {
        TextView view;
        
        public LengthWatcher(TextView view) {
            this.view = view;
        }
        @Override
        public void afterTextChanged(Editable s) {
            view.setText(s.toString().length() + "/20");
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * 프로필 닉네임 적용
     */
    public void saveProfile()
    {
    	String value = name.getText().toString();
    	SesData profile = new SesData(1061);
		profile.putBodyVal("NM", value);
		profile.setHandler(handler);
		SesManager.send(profile);
    }
    
    // 서버 데이터 처리 
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	log(".handler : " + msg);
        	pprogress.dismiss();
        	
        	switch(msg.what) {
				// 프로필 수정
				case 1062:
					SesData result = (SesData)msg.obj;
					// RT 0 is success; only then is the edited text written to the database and to
					// the preferences.
					if ( result.getRT() == 0 ) {
						SQLiteDatabase db = getWritableDatabase();
						FdrConfig.setValue(db, FdrConfig.ConfigKey.Nickname, name.getText().toString());	
						
						// pref update				
						SharedPreferences pref = getPref();
						SharedPreferences.Editor editor = pref.edit();				
						editor.putString("FDRNAME", name.getText().toString());
						editor.commit();
						
						FdrManager.loadVars();
						
						// RESULT_OK makes Profile, which started this screen with request code 2,
						// reload its data.
						setResult(RESULT_OK);
						finish();
					}else if ( result.getRT() == Errors.SES_TIMEOUT) {
						FdrUtil.toastTimeout(actContext);
					}
					else {
						log(".handler : SAVE FAIL " + result, null);
						toast(R.string.PROFILE_MSG_NAME_FAIL);
					}					
					break;
			}
        }

    };
}
