/*
 * Serializable row for a recent-calls list, holding a name or number, thumbnail, call type, time
 * and duration, plus both a call-log ID and an fdr call-log ID. getTitle picks the name or the
 * formatted number, and putIdPair adds the two IDs as one CallManager.CalllogIdPair for callers
 * that act on both logs. Static helpers turn CallLog types and timestamps into display strings.
 */
package com.miritor.cmn;

import android.content.Context;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;

import com.miritor.call.CallManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Recent implements Serializable{
    private static final long serialVersionUID = 653239626879606621L;
    
    String name;
    public String thumb;
    public String number;
    int type;
    long date;
    int duration;
    public boolean fdrCall = false;
    public long calllogId = 0;
    public long fdrCalllogId = 0;
    public long contactId;
    public String fdrId;
    
    /**
     * The constructor does not set this, so every new row starts unselected.
     */
    public boolean selected = false;
    
    public Recent(String name, String thumb, String number, int type, long date, 
            int duration, boolean fdrCall, 
            long calllogId, long fdrCalllogId, 
            long contactId, String fdrId
    ) {
        this.name = name;
        this.thumb = thumb;
        this.number = number;
        this.type = type;
        this.date = date;
        this.duration = duration;
        this.fdrCall = fdrCall;

        this.calllogId = calllogId;
        this.fdrCalllogId = fdrCalllogId;

        this.contactId = contactId;
        this.fdrId = fdrId;
    }

    /**
     * Falls back from name to the number formatted by PhoneNumberUtils, and returns "" rather than
     * null when both are null or empty.
     */
    public String getTitle() {
        String ret = "";
        if (!FdrUtil.isNullOrEmpty(name)) {
            ret = name;
        } else if (!FdrUtil.isNullOrEmpty(number)) {
            ret = PhoneNumberUtils.formatNumber(number);
        }
        return ret;
    }

    public long getLastDateMillis() {
        return date;
    }
    
    public String getLastDate(Context context) {
        return FdrUtil.formatDisplayTime(context, date);
    }
    
    public int getLastType() {
        return type;
    }

    public void putIdPair(ArrayList<CallManager.CalllogIdPair> idPairList) {
        idPairList.add(new CallManager.CalllogIdPair(calllogId, fdrCalllogId));
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("name").append("=").append(name);
        buf.append(", ").append("number").append("=").append(number);

        return buf.toString();
    }
    
    /**
     * Maps the three CallLog types to Korean labels for incoming, outgoing and missed; any other
     * type, such as 4, comes back as its digits "4".
     */
    public static String getTypeStr(int type) {
        String ret;
        if (type == Calls.INCOMING_TYPE) {
            ret = "수신";
        } else if (type == Calls.OUTGOING_TYPE) {
            ret = "발신";
        } else if (type == Calls.MISSED_TYPE) {
            ret = "부재중";
        } else {
            ret = String.valueOf(type);
        }
        return ret;
    }

    /**
     * A new SimpleDateFormat is built on each call, so concurrent callers share no formatter;
     * output uses the default time zone, such as "2024-01-05 09:03:07" style fields.
     */
    public static String getTimeStr(Date date) {
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String ret = simpleFormat.format(date);
        return ret;
    }
    
    public static String getTimeStr(long time) {
        return getTimeStr(new Date(time));
    }

}
