/*
 * Lets the user choose an alias ID in two steps over the session layer. A check request (1141,
 * reply 1142) asks whether the typed ID is free, and only a free answer switches the button into
 * register mode, where request 1061 (reply 1062) claims it. The field step holds the mode, and
 * fdr_id_confirmed holds the ID last reported free; registering requires the text box to still
 * match it. A successful register writes the ID to the local config table, returns RESULT_OK and
 * closes the screen.
 */
package com.miritor.config;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;

public class ConfigFdrId extends AFdrActivity
{
	EditText fdr_id;
	ImageButton delete_button;
	TextView result_msg;
	Button search_button;
	/**
	 * The 20-character cap matches the upper length bound that the search check enforces.
	 */
	InputFilter [] in_filters = new InputFilter[] { new InputFilter.LengthFilter(20) };
	
	// Start with search button and change state to register.
	// And back to Search by deleting id.
	int step = 1; 
	/**
	 * Emptied before every check and set only when the server reports the ID free, so register can
	 * only send an ID that passed a check.
	 */
	String fdr_id_confirmed = new String();
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_fdrid);

		fdr_id      = (EditText)    findViewById(R.id.fdr_id);
		result_msg = (TextView)    findViewById(R.id.fdr_id_result);
		search_button = (Button)    findViewById(R.id.fdr_id_search);
		delete_button = (ImageButton) findViewById(R.id.fdr_id_delete);

		search_button.setOnClickListener(search_id);
		fdr_id.setFilters(in_filters);
		delete_button.setOnClickListener(new View.OnClickListener()
		{
			// Returning to step 1 also clears the typed ID and the result text.
			@Override public void onClick(View v) { changeDisplay(1); }
		});
	}
	
	//////////////////////////////////////////////////////////////////

	void changeDisplay(int next_step)
	{
		// Any value other than 2 is treated as search mode.
		step = next_step;
		if(step == 2)
		{
			search_button.setText(FdrUtil.getString(R.string.ALIASID_BUTTON_REGISTER));
			search_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange1));
			delete_button.setVisibility(View.VISIBLE);
		}
		else
		{
			search_button.setText(FdrUtil.getString(R.string.ALIASID_BUTTON_CHECK));
			search_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue1_sel));
			delete_button.setVisibility(View.GONE);
			result_msg.setText("");
			fdr_id.setText("");
		}
	}
	
	//////////////////////////////////////////////////////////////////
	// 이벤트 핸들러
	
	View.OnClickListener search_id = new View.OnClickListener()
	{
		@Override public void onClick(View v)
		{
			if(step == 2) // register
			{
				// check id first, again
				if(!FdrUtil.isNullOrEmpty(fdr_id_confirmed)
						&& fdr_id_confirmed.equals(fdr_id.getText().toString()))
				{
					showProgressPopup();
					
					SesData rdat = new SesData(1061);
					rdat.putBodyVal("AI", fdr_id_confirmed);
					rdat.setHandler(handler);
					SesManager.send(rdat);
				}
				else
				{
					toast(FdrUtil.getString(R.string.ALIASID_MSG_INVALID));
				}
			}
			else // search
			{
				String fid = fdr_id.getText().toString();

				// Accepts 4 to 20 characters made only of lowercase ASCII letters and digits.
				// replaceAll strips every other character, so any change means a bad character was
				// present: "Ab12" becomes "b12" and is rejected, and "abc" is rejected as too
				// short.
				if(fid.length() < 4 || fid.length() > 20 || !fid.equals(fid.replaceAll("[^a-z0-9]", "")))
				{
					toast(FdrUtil.getString(R.string.ALIASID_MSG_CHECK));
					return;
				}

				showProgressPopup();
				
				// Clearing here means a failed or still-pending check leaves nothing that can be
				// registered.
				fdr_id_confirmed = new String();
				SesData rdat = new SesData(1141);
				rdat.putBodyVal("TP", "A");
				rdat.putBodyVal("ID", fid);
				rdat.putBodyVal("SF", "A");
				// Only the check request sets an explicit 3 second timeout here.
				rdat.setTimeoutMsec(3000L);
				rdat.setHandler(handler);
				SesManager.send(rdat);
			}
		}
	};
	
	Handler handler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			// Every reply closes the progress popup before the reply code is examined.
			dismissProgressPopup();
			
			if(msg.what == 1142)
			{
				SesData rdat = (SesData) msg.obj;
				if(rdat.getRT() == Errors.SES_TIMEOUT)
				{
					result_msg.setText(FdrUtil.getString(R.string.NETWORK_MSG_UNSTABLE));
				}
				else
				{
					// An empty FI means the ID is free and any other non-null value means it is
					// taken. A missing FI is reported as an unknown error.
					String free = rdat.getBodyString("FI");
					if(free != null)
					{
						if(free.equals(""))
						{
							result_msg.setText(FdrUtil.getString(R.string.ALIASID_STATUS_OK));
							fdr_id_confirmed = fdr_id.getText().toString().trim();
							// Switching to step 2 keeps the text, so the register comparison above
							// succeeds unless the user edits it.
							changeDisplay(2);								
						}
						else
						{
							result_msg.setText(FdrUtil.getString(R.string.ALIASID_STATUS_IN_USE));
						}
					}
					else
					{
						toast(FdrUtil.getString(R.string.PROCESS_MSG_UNKNOWN_ERROR));
					}
				}
			}
			else if(msg.what == 1062)
			{
				SesData rdat = (SesData) msg.obj;
				// RT 0 is success, and only then is the ID saved locally and the activity finished
				// with RESULT_OK.
				if(rdat.getRT() == 0)
				{
					SQLiteDatabase db = getWritableDatabase();
					FdrConfig.setValue(db, FdrConfig.ConfigKey.FdrId, fdr_id_confirmed);
					setResult(RESULT_OK);
					toast(FdrUtil.getString(R.string.ALIASID_REGIST_CONFIRM));
					finish();
				}
				else
				{
					// Failures other than a timeout append the numeric RT code to the message.
					if(rdat.getRT() == Errors.SES_TIMEOUT)
						result_msg.setText(FdrUtil.getString(R.string.NETWORK_MSG_UNSTABLE));
					else
						result_msg.setText(FdrUtil.getString(R.string.PROCESS_MSG_UNKNOWN_ERROR)+rdat.getRT());
				}
			}
		}
	};
}
