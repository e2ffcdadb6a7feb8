/*
 * Holds the signed-in user's stored values read from FdrManager's shared preferences, with null
 * for any missing key. reloadVars also copies the ID, password, name and call ID into
 * FdrManager.account, creating the account on first use, so the account matches the preferences
 * each time they are reread.
 */
package com.miritor.cmn;

import android.content.Context;
import android.content.SharedPreferences;

public class Vars {
    public String userId;
    public String userPass;
    public String fdrName;
    public String callId;
    public String pushId;
    public String phoneNumber;
    public String nationCode;

    static Vars getVars(Context context) {
        Vars vars = new Vars();
        reloadVars(context, vars);
        return vars;
    }
    
    static void reloadVars(Context context, Vars vars)
    {
        SharedPreferences pref = FdrManager.getSharedPref(context);
        vars.userId = pref.getString("USERID", null);
        vars.userPass = pref.getString("USERPASS", null);
        vars.callId = pref.getString("CALLID", null);
        vars.fdrName = pref.getString("FDRNAME", null);
        vars.phoneNumber = pref.getString("PHONE_NUMBER", null);
        vars.nationCode = pref.getString("NATION_CODE", null);
        vars.pushId = pref.getString("PUSH_ID", null);
        
        // The assignments below run in both cases, so a newly created account and an existing one
        // end with the same four fields.
        if (FdrManager.account == null) {
            FdrManager.account = new FdrAccount(vars.userId, vars.userPass);
        }
        FdrManager.account.id = vars.userId;
        FdrManager.account.password = vars.userPass;
        FdrManager.account.name = vars.fdrName;
        FdrManager.account.callId = vars.callId;
    }
    
}
