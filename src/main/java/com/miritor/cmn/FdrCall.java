/*
 * Holds one call record and maps a call type and the fdr flag to an icon resource and a text
 * color.
 */
package com.miritor.cmn;

import android.graphics.Color;
import android.provider.CallLog.Calls;

import com.miritor.R;

import java.util.Date;

public class FdrCall {
	public long callId;
	
	public String number = new String();
	public String caller = new String();
	public String callee = new String();
	public String displayName = new String();
	public long duration = 0;
	public Date date = new Date();
	public int type = Calls.MISSED_TYPE;
	public boolean fdr = false;
	public int contactId = 0;
	public String today = new String();

	public FdrCall(long id) {
		callId = id;
	}

	/**
	 * Returns 0 for any type other than incoming, outgoing or missed; the fdr flag chooses between
	 * the two icon sets.
	 */
	public static int getTypeIconId(int type, boolean is_fdr)
	{
		int icon_id = 0;
		
		if(is_fdr==true)
		{
			if(type==Calls.INCOMING_TYPE)
				icon_id = R.drawable.icon_receipt_f;
			else if(type==Calls.OUTGOING_TYPE)
				icon_id = R.drawable.icon_send_f;
			else if(type==Calls.MISSED_TYPE)
				icon_id = R.drawable.icon_absence_f;
		}
		else
		{
			if(type==Calls.INCOMING_TYPE)
				icon_id = R.drawable.icon_receipt;
			else if(type==Calls.OUTGOING_TYPE)
				icon_id = R.drawable.icon_send;
			else if(type==Calls.MISSED_TYPE)
				icon_id = R.drawable.icon_absence;
		}
		
		return icon_id;
	}
	
	/**
	 * With is_fdr true, each of the three types has its own color and other types return 0; with
	 * is_fdr false, one fixed color is returned for every type.
	 */
	public static int getTypeTextColor(int type, boolean is_fdr)
	{
		int color = 0;
		if(is_fdr==true)
		{

			if(type==Calls.INCOMING_TYPE)
				color = Color.parseColor("#4d8196");
			else if(type==Calls.OUTGOING_TYPE)
				color = Color.parseColor("#77ad1d");
			else if(type==Calls.MISSED_TYPE)
				color = Color.parseColor("#bb1919");
		}
		else
		{

			color = Color.parseColor("#797979");
		}
		return color;
	}
}
