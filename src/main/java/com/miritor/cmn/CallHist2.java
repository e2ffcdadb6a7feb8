/*
 * Holds one call-log entry (id, time, type, number, name, duration) and prints it for logging,
 * with a readable time and a Korean label for the call type. The count and list fields are public
 * and are not filled in here.
 */
package com.miritor.cmn;

import android.provider.CallLog.Calls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("unused")
public class CallHist2 {
    public int _id;
    public long date;
    public int type;
    public String number;
    public String name;

    public int count;
    public int duration;

    public ArrayList<Integer> _idList;
    public ArrayList<Long> dateList;
    public ArrayList<Integer> typeList;
    public ArrayList<Integer> durationList;

    public CallHist2(int id, long date, int type, String number, String name, int duration) {
        this._id = id;
        this.date = date;
        this.type = type;
        this.number = number;
        this.name = name;
        this.duration = duration;
    }

    /**
     * Prints only id, date, type, number and name; duration and the list fields are left out.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("_id=" + _id);
        buf.append(", date=" + getTimeStr(date));
        buf.append(", type=" + getTypeStr(type));
        buf.append(", number=" + number);
        buf.append(", name=" + name);

        return buf.toString();
    }

    /**
     * Maps the three CallLog types to Korean labels and prints any other type as its number.
     */
    private static String getTypeStr(int type) {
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

    private static String getTimeStr(Date date) {
        String ret;

        // Uses the default locale's time zone, so the same timestamp prints differently on devices
        // set to different zones.
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ret = simpleFormat.format(date);

        return ret;
    }

    /**
     * time is in epoch milliseconds, as Date(long) expects.
     */
    private static String getTimeStr(long time) {
        String ret;

        Date date = new Date(time);
        ret = getTimeStr(date);

        return ret;
    }
}
