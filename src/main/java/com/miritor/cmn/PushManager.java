/*
 * Registers the device for GCM push, reports its registration ID to the server, and turns incoming
 * push intents into app actions. checkGcmRegisterAsync either starts registration or, when GCM
 * already holds an ID, passes that ID to sendToServer. sendToServer sends a 1191 session request
 * and, on a zero result code, stores the ID under PUSH_ID and reloads the shared variables.
 * handlePushAsync runs handlePushMain, which drops pushes when no user ID and password are stored,
 * parses title and msg into SesData and routes by type to process4011 or process3001. Each public
 * async entry point starts its own thread, so only sendToServer runs on the caller's thread.
 */
package com.miritor.cmn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.miritor.FdrApplication;
import com.miritor.call.CallManager;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.miritor.message.PushPopup;
import com.miritor.message.etc.ChatManager;
import com.google.android.gcm.GCMRegistrar;

import java.util.Timer;
import java.util.TimerTask;

public class PushManager {

    public static void checkGcmRegisterAsync(final Context context) {
        new Thread() { public void run() {
            // The device and manifest checks only decide whether a warning is logged; registration
            // below is still attempted when they throw.
            boolean gcmSupported = false;
            try {
                GCMRegistrar.checkDevice(context);
                GCMRegistrar.checkManifest(context);
                gcmSupported = true;
            } catch (Exception e) {
                FdrUtil.log(e);
            }

            try {
                if (!gcmSupported) {
                    FdrUtil.log("This Device is NOT supported GCM Push.");
                }

                final String pushId = GCMRegistrar.getRegistrationId(context);
                // A null or empty ID means GCMRegistrar has no completed registration, so register
                // is called and nothing is sent to the server from this path.
                if (pushId == null || "".equals(pushId)) {
                    GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
                }
                else {
                    sendToServer(pushId, context);
                }
            } catch (Exception e) {
                FdrUtil.log(e);
            }
        }}.start();
    }
    
    /**
     * Sends the request and reads its reply in the calling thread; the callers in this file invoke
     * it from a background thread.
     */
    public static void sendToServer(String regId, Context context) {
        log("sendToServer: regId=" + regId);
        
        FdrManager.startFdrAsync(context.getApplicationContext());

        String oldPushId = FdrManager.vars.pushId;
        // Comparing against the cached pushId avoids a repeat request: if vars.pushId is "abc" and
        // regId is "abc", nothing is sent.
        if (regId.equals(oldPushId)) {
            log("sendToServer: pushId is not changed. skip.");
            return;
        }
        
        SesData d1191 = new SesData(1191);
        d1191.putBodyVal("PI", regId);
        SesData d1192 = SesManager.sendWithWait(d1191);
        // A null reply or any nonzero RT counts as failure; the ID is then not saved, so a later
        // call with the same regId sends the request again.
        if (d1192 != null && d1192.getRT() == 0) {
            SharedPreferences.Editor editor = FdrManager.getSharedPref(context).edit();
            editor.putString("PUSH_ID", regId);
            editor.commit();
            
            // loadVars runs after commit, so anything it reads from the preferences already sees
            // the new PUSH_ID.
            FdrManager.loadVars();
            FdrUtil.log("sendToServer: pushId is saved.");
        }
        else {
            FdrUtil.logw("sendToServer: fail="+d1192);
        }
        
    }

    public static void sendToServerAsync(final String regId, final Context context) {
        new Thread() { public void run() {
            sendToServer(regId, context);
        }}.start();
    }

    /**
     * Exceptions from handlePushMain are logged on the worker thread and never reach the caller.
     */
    public static void handlePushAsync(final Context context, final Intent intent) {
        new Thread() { public void run() {
            try {
                handlePushMain(context, intent);
            } catch (Exception e) {
                FdrUtil.log(e);
            }
        }}.start();
    }
    
    /**
     * A title of "PushTest" only shows and logs the extras. Any other title is parsed together
     * with msg by SesData.parseC2dm, and a null result is ignored without logging. Any failure is
     * logged along with the full extras.
     */
    private static void handlePushMain(Context appContext, Intent intent) {
        if (isNewUser(appContext)) {
            FdrUtil.log("PushManager.handlePushMain: not fdr user! abort this msg!");
            return;
        }

        try {
            FdrUtil.log("gcm extras=" + intent.getExtras());
            String title = intent.getStringExtra("title");
            if ("PushTest".equals(title)) {
                FdrManager.toast("PushManager: PushTest: " + FdrUtil.toString(intent.getExtras()));
                FdrUtil.log("PushManager: PushTest: " + FdrUtil.toString(intent.getExtras()));
            }
            else {
                final String msg = intent.getStringExtra("msg");
                SesData sdata = SesData.parseC2dm(title, msg);
                if (sdata != null) {
                    short type = sdata.getType();
                    // 4041 falls through into the 4011 branch, so both types reach process4011
                    // with the raw msg string; unrecognised types are only logged.
                    switch (type) {
                    case 4011:
                    case 4041:
                        //일단 fdr를 시작시킨다음에 popup을 띄움.
                        FdrManager.startFdrAsync(appContext.getApplicationContext());

                        //4011은 채팅메세지 도착을 알리는 push
                        process4011(appContext, sdata, msg);
                        break;
                    case 3001:
                        //3001은 보이스톡신호.
                        process3001(appContext, sdata);
                        break;
                    default:
                        FdrUtil.log("PushManager.handlePushMain: unknown sdata: " + sdata);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            FdrUtil.log("PushManager.handlePushMain: extras: " + FdrUtil.toString(intent.getExtras()), e);
        }
    }

    /**
     * Reads the MsgPopup and MsgIdlePopup config values, where "Y" means on, and picks a path by
     * screen state. With the screen off, the popup needs MsgIdlePopup; with it on, it needs
     * MsgPopup or FdrApplication.msgPopupFlag. Example: MsgIdlePopup "Y", MsgPopup "N", flag false
     * and screen on gives no popup, so the timer path runs.
     */
    private static void process4011(Context appContext, SesData d4011, final String msg) throws Exception {

        SQLiteDatabase db = FdrApplication.getReadableDatabase();
        boolean msgPopup = FdrConfig.getValue(db, FdrConfig.ConfigKey.MsgPopup)
                .equals("Y");
        boolean msgIdlePopup = FdrConfig.getValue(db, FdrConfig.ConfigKey.MsgIdlePopup)
                .equals("Y");
        log(".process4011 : msg=" + msg + ",sesdata=" + d4011);

        PowerManager pm = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
        if ((msgIdlePopup && !pm.isScreenOn())
            || ((FdrApplication.msgPopupFlag || msgPopup) && pm.isScreenOn() )){
    
            Intent i = new Intent(appContext, PushPopup.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP 
                | Intent.FLAG_ACTIVITY_CLEAR_TOP 
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The raw msg becomes the intent's data URI for PushPopup; FLAG_CANCEL_CURRENT cancels
            // any earlier pending intent with request code 0, so a new one carrying this data is
            // sent.
            i.setData(Uri.parse(msg));
            PendingIntent pi = PendingIntent.getActivity(appContext, 0, i, 
                    PendingIntent.FLAG_CANCEL_CURRENT);
            pi.send();
        } else {
            // Polls once a second on a daemon timer, starting at once, until both FdrManager and
            // the call service report started. It then calls ChatManager.request4021 once and
            // cancels.
            final Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                int cnt = 0;
                
                @Override
                public void run() {
                    ++cnt;
                    
                    boolean fdrStarted = FdrManager.started(); 
                    boolean callServiceStarted = CallManager.serviceStarted;
                    
                    if (!fdrStarted || !callServiceStarted) {
                        // Ticks 1 to 29 only log; on tick 30, about 30 seconds in, the timer is
                        // cancelled without any request.
                        if (cnt >= 30) {
                            timer.cancel();
                        } else {
                            FdrUtil.log("process4011: waiting call service...(cnt=" + cnt + ", fdrStarted=" + fdrStarted + ", callServiceStarted=" + callServiceStarted + ")");
                        }
                    } else {
                        ChatManager.request4021();
                        timer.cancel();
                    }
                }
            }, 0, 1000);
        }

    }
    

    /**
     * The message is added to FdrManager.callQueue before startFdrAsync is called, so it is
     * already queued when that start begins.
     */
    private static void process3001(Context appContext, SesData d3001) throws Exception {
        log(".process3001 : data=" + d3001 + 
                ", serviceStarted=" + CallManager.serviceStarted + 
                ", connected=" + SesManager.connected + 
                ", authed=" + SesManager.authed);

        CallManager.setCallIp(d3001.getBodyString("CA"));
        FdrManager.callQueue.add(d3001);            
        FdrManager.startFdrAsync(appContext.getApplicationContext());
    }
    
    /**
     * Reads the default shared preferences; a user counts as new when USERID or USERPASS is
     * missing, while an empty string still counts as present.
     */
    private static boolean isNewUser(Context context) {
        log(".isNewUser");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = pref.getString("USERID", null);
        String userPass = pref.getString("USERPASS", null);
        
        if (userId == null || userPass == null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Prefixes the class name so this file's messages can be told apart in the shared log.
     */
    private static void log(String log) {
        FdrUtil.log("PushManager." + log);
    }
    
}
