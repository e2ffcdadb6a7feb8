/*
 * Holds the app-wide static state and entry points of the client: a one-time setup from stored
 * vars and the config database, start and stop of the chat, contacts, call and session workers,
 * the follow-up after login, and helpers that route UI actions through the current top activity.
 * initFdr must run before startFdr, and startFdrAsync runs it on the caller's thread before
 * handing the rest to a new thread. The service flag is guarded by its own lock and is set only by
 * the service callbacks. Device ids, a small history file and phone-number matching complete the
 * class.
 */
package com.miritor.cmn;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.miritor.FdrApplication;
import com.miritor.call.CallManager;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.message.etc.ChatManager;
import com.miritor.sys.FdrService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FdrManager {

	/**
	 * Serves as both lock and flag: initFdr synchronizes on it so that concurrent callers run the
	 * setup once, and the flag is set only after the setup finishes, so a throw during setup
	 * leaves it false.
	 */
	private static BooleanLock inited = new BooleanLock(false);
	/**
	 * Set at the end of startFdr, cleared by stopFdr, and read through started().
	 */
	private static boolean started = false;
	public static FdrAccount account;
	static Intent serviceIntent;
	/**
	 * Set by onStartService and cleared by onDestroyService; ensureFdrService reads it under the
	 * same lock.
	 */
	private static BooleanLock serviceStarted = new BooleanLock(false);
	public static Vars vars;
	/**
	 * The activity that the toast, popup and dialog helpers act on; while it is null those helpers
	 * do nothing or return null.
	 */
	static AFdrActivity topFdrActivity;
	public static String lastMainTabId = null;
	/**
	 * Session data held back until login; onLoginSuccess passes each item on to the receive queue
	 * and then empties the list.
	 */
	public static ArrayList<SesData> callQueue = new ArrayList<SesData>();
	public static String cacheRootDir;

	public static Context getAppContext() {
		return FdrApplication.appContext;
	}
	
	/**
	 * Loads vars, then reads the password lock, orientation, last notice time and chatroom
	 * background and font size from the config table. Each numeric value is parsed in its own try,
	 * so a missing or bad value keeps its current setting, except orientation, which falls back to
	 * -1. A SQLiteException skips the remaining reads but still marks the setup as done.
	 */
	public static void initFdr(Context fcontext) {
		synchronized (inited) {
			if (!inited.bool) {
				FdrUtil.log("FdrManager.initFdr-1: inited="+inited);
				
				cacheRootDir = getAppContext().getCacheDir().getAbsolutePath();
				
				loadVars();
				
				try {
					SQLiteDatabase db = FdrApplication.getReadableDatabase();
					FdrApplication.passwordLock = FdrConfig.getValue(db, FdrConfig.ConfigKey.PasswordLock).equals("Y");
					try {
						FdrApplication.screenOrientation = Integer.parseInt(FdrConfig.getValue(db, FdrConfig.ConfigKey.Orientation));
					}
					catch (Exception e) {
						FdrApplication.screenOrientation = -1;
					}
					try {
						FdrApplication.lastNoticeTime = Long.parseLong(FdrConfig.getValue(db, FdrConfig.ConfigKey.LastNoticeTime));
					}
					catch (Exception e) {}
					try {
						FdrConfig.chatroomBackground = Integer.parseInt(FdrConfig.getValue(db, FdrConfig.ConfigKey.ChatroomBackground));
					}
					catch (Exception e) {}
					try {
						FdrConfig.chatroomFontSize = Double.parseDouble(FdrConfig.getValue(db, FdrConfig.ConfigKey.ChatroomFontSize));
					}
					catch (Exception e) {}
				}
				catch (SQLiteException sqlite) {
					FdrUtil.log(sqlite);
				}
				
				inited.bool = true;
				FdrUtil.log("FdrManager.initFdr-2");
			}
		}
	}
	
	/**
	 * Runs the start steps in order: setup, service start, chat and contacts workers, one-time
	 * call setup, then session connect. started is set only if none of these steps throws.
	 */
	private static void startFdr(Context context) {
		log(".startFdr");

			initFdr(context);
			
			ensureFdrService();
			
			ChatManager.startWorker(context);
			ContactsManager.startWorker(context);
			
			CallManager.initOnce(getAppContext());
			SesManager.connect();
			
			started = true;
	}
	
	/**
	 * initFdr runs on the caller's thread so vars and config are ready when this method returns.
	 * The rest runs on a new thread, where the second initFdr call returns at once because the
	 * flag is already set.
	 */
	public static void startFdrAsync(final Context context) {
		initFdr(context);
		
		Thread th = new Thread() {
			@Override
			public void run() {
				startFdr(context);
			}
		};
		th.start();
	}
	
	/**
	 * Stops the workers and the session, then SIP; a failure while stopping SIP is only logged and
	 * the reset goes on. Clearing account makes the next loadAccount rebuild it from vars.
	 */
	public static void stopFdr() {
		log(".stopFdr");

		ChatManager.stopWorker();
		SesManager.release();
		
		ContactsManager.stopWorker();
		
		try {
			CallManager.stopSip();
		}
		catch (Exception e) {
			FdrUtil.log(e);
		}
		
		started = false;
		account = null;
	}
	
	public static boolean started() {
		return started;
	}

	/**
	 * Builds the account from vars only when none is cached, loading vars first if they are
	 * absent. Later calls keep the same account until stopFdr clears it.
	 */
	public static void loadAccount() {
		if (account == null) {
			if (vars == null) {
				loadVars();
			}
			account = new FdrAccount(vars.userId, vars.userPass);
			account.name = vars.fdrName;
			account.callId = vars.callId;
		}
	}

	/**
	 * Marks the session as authed and takes the call address from the CA field of the login body
	 * when the account has none. It then starts the contacts check, SIP, event parsing, the flush
	 * of queued data, a points request and a push registration check. SIP start and event parsing
	 * each run on their own thread, so their order against the remaining steps is not fixed.
	 */
	public static void onLoginSuccess(SesData data, final Context context) {
		log(".onLoginSuccess "+": data="+data+", authed="+SesManager.authed);
		SesManager.authed = true;
		loadAccount();
		if (FdrUtil.isNullOrEmpty(account.callIp)) {
			account.callIp = data.getBodyString("CA");
		}
		
		ContactsManager.checkServerChangedAsync();
		
			final SesData loginDataRef = data;
		
		Thread th = new Thread() {
			@Override
			public void run() {
				CallManager.startSip();
			}
		};
		th.start();
		
		// Resets the invitation event and sets the new-notice flag from a positive NF count. Only
		// when the stored nation code is "82" does it read the ET array into FdrEvent values kept
		// in the database.
		th = new Thread() {
			public void run() {
				FdrApplication.invitationEvent = null;
				FdrMainActivity.hasNewNotice = loginDataRef.has("NF") && loginDataRef.getBodyInt("NF") > 0;
				
				if (FdrManager.vars.nationCode.equals("82")) {
					{
						JSONArray etArr = loginDataRef.getBodyArray("ET");
						if (etArr != null) {
							SQLiteDatabase db = null;
							// Each parsed entry overwrites invitationEvent, so the last one wins.
							// A parse or database failure ends the loop and leaves the event from
							// the last entry that succeeded.
							for (int i = 0; i < etArr.length(); i++) {
								try {
									JSONObject etItem = etArr.getJSONObject(i);
									FdrEvent event = new FdrEvent();
									if (etItem.has("NM")) {
										event.name = etItem.getString("NM");
									}
									if (etItem.has("VS")) {
										event.version = etItem.getInt("VS");
									}
									if (etItem.has("RD")) {
										event.expirationDays = etItem.getInt("RD");
									}
									if (etItem.has("PU")) {
										event.url = etItem.getString("PU");
									}
									if (etItem.has("ST")) {
										event.status = etItem.getInt("ST");
									}
									
									// The writable database is opened once, on the first entry
									// that gets this far.
									if (db == null) {
										db = FdrApplication.getWritableDatabase();
									}
									// The saved version, popup flag and flag 0 are read before the
									// new version is written, so the comparison below sees the old
									// value. Example: a saved 2 and a received 3 re-enable the
									// popup, while a received 2 leaves the popup flag as stored.
									int savedVersion = event.getVersion(db);
									event.popupDisabled = event.getPopupDisabled(db);
									event.flag0 = event.getFlag(db, 0);
									
									event.setVersion(db, event.version);
									event.setExpirationDays(db, event.expirationDays);
									// a newer event version re-enables its popup
									if (savedVersion < event.version) {
										event.setPopupDisabled(db, false);
									}
									
									FdrApplication.invitationEvent = event;
								}
								catch (Exception e) {
									break;
								}
							}
							// An ET array that yields no event still produces a blank FdrEvent, so
							// invitationEvent is non-null whenever ET was present.
							if (FdrApplication.invitationEvent == null) {
								FdrApplication.invitationEvent = new FdrEvent();
							}
						}
					}
				}
			};
		};
		th.start();
		
		// Queued items go to the receive queue in list order, and the list is cleared afterwards.
		if (SesManager.authed) {
			for (SesData item : callQueue) {
				SesManager.putToRecvDataQ(item);
			}
			callQueue.clear();
		}
		
		loadFPoints(null);

		PushManager.checkGcmRegisterAsync(getAppContext());
	}
	
	/**
	 * Calls startService only while the flag reads false. The flag is not set here but by
	 * onStartService, so every call made before that callback runs issues startService again.
	 */
	public static void ensureFdrService() {
		synchronized (serviceStarted) {
			if (!serviceStarted.bool) {
				FdrUtil.log("FdrManager.ensureFdrService-1: serviceStarted="+serviceStarted);
				
				Context context = FdrManager.getAppContext();
				if (serviceIntent == null) {
					// The intent is built once and reused.
					serviceIntent = new Intent(context, FdrService.class);
				}

				ComponentName service = context.startService(serviceIntent);
				// startService returns null when the service cannot be found; that case is only
				// logged.
				if (service == null) {
					FdrUtil.log("ensureFdrService: Could not start service");
				}
				
				FdrUtil.log("FdrManager.ensureFdrService-2");
			}
		}
	}
	
	/**
	 * Sends the ensure-service action as a broadcast instead of starting the service directly.
	 */
	public static void ensureFdrServiceByBroadcast() {
		final Intent brIntent = new Intent("com.miritor.action.ENSURE_FDR_SERVICE");
		getAppContext().sendBroadcast(brIntent);
	}
	
	public static void onStartService() {
		synchronized (serviceStarted) {
			if (!serviceStarted.bool) {
				serviceStarted.bool = true;
			}
		}
	}
	
	public static void onDestroyService() {
		synchronized (serviceStarted) {
			if (serviceStarted.bool) {
				serviceStarted.bool = false;
			}
		}
	}
	
	/**
	 * The first call creates vars. Later calls pass the existing instance to reloadVars instead of
	 * replacing it, so references to vars held elsewhere stay valid.
	 */
	public static void loadVars() {
		Context context = getAppContext();
		if (vars == null) {
			vars = Vars.getVars(context);
		}
		else {
			Vars.reloadVars(context, vars);
		}
	}

	public static SharedPreferences getSharedPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static SharedPreferences getDefaultSharedPref() {
		return getSharedPref(getAppContext());
	}

	public static Resources getResourcesDefault() {
		return getAppContext().getResources();
	}

	public static ContentResolver getContentResolverDefault() {
		return getAppContext().getContentResolver();
	}
	
	public static PackageInfo getPackageInfoDefault() throws PackageManager.NameNotFoundException {
		Context context = getAppContext();
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static Object getSystemServiceDefault(String name) {
		Context context = getAppContext();
		return context.getSystemService(name);
	}

	public static void sendBroadcastDefault(Intent intent) {
		Context context = getAppContext();
		context.sendBroadcast(intent);
	}

	public static void setTopFdrActivity(AFdrActivity activity) {
		if (topFdrActivity != activity) {
			topFdrActivity = activity;
		}
	}

	/**
	 * The action is dropped without notice when no top activity is set.
	 */
	public static void runOnUiThreadOfTopActivity(Runnable action) {
		if (topFdrActivity != null) {
			topFdrActivity.runOnUiThread(action);
		}
	}

	/**
	 * The popup and toast helpers log any throwable raised by the activity instead of passing it
	 * to the caller.
	 */
	public static void showProgressPopup() {
		if (topFdrActivity != null) {
			try {
				topFdrActivity.showProgressPopup();
			}
			catch (Throwable t) {
				FdrUtil.log(t);
			}
		}
	}

	public static void dismissProgressPopup() {
		if (topFdrActivity != null) {
			try {
				topFdrActivity.dismissProgressPopup();
			}
			catch (Throwable t) {
				FdrUtil.log(t);
			}
		}
	}

	public static void toast(String string) {
		if (topFdrActivity != null) {
			try {
				topFdrActivity.toast(string);
			}
			catch (Throwable t) {
				FdrUtil.log(t);
			}
		}
	}

	public static void toast(int messageRes, Object... args) {
		if (topFdrActivity != null) {
			try {
				topFdrActivity.toast(messageRes, args);
			}
			catch (Throwable t) {
				FdrUtil.log(t);
			}
		}
	}

	/**
	 * Returns null when there is no top activity, so callers must check the result before building
	 * a dialog.
	 */
	public static AlertDialog.Builder AlertDialogBuilder() {
		if (topFdrActivity != null) {
			return new SafeClass.AlertDialogBuilder2(topFdrActivity);
		}
		else {
			return null;
		}
	}

	/**
	 * Brings the main activity to the front, clearing the activities above it and reusing an
	 * existing instance; NEW_TASK allows calls from a context that is not an activity. A negative
	 * tab index falls back to tab 1, a negative title bar index adds no extra, and CHANGE_TAB is
	 * set only when changeForcely is true.
	 */
	public static void goToFdrMain(Context context, int mainTabIdxIfCreated, int titlebarMainButtonIdxIfCreated, boolean changeForcely) {
		Intent intent = new Intent(context, FdrMainActivity.class);
		
		int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP;
		flag |= Intent.FLAG_ACTIVITY_NEW_TASK;
		flag |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
		intent.setFlags(flag);
		
		if (mainTabIdxIfCreated >= 0) {
			intent.putExtra("MAIN_TAB_IDX", mainTabIdxIfCreated);
		}
		else {
			intent.putExtra("MAIN_TAB_IDX", 1);
		}
		
		if (titlebarMainButtonIdxIfCreated >= 0) {
			intent.putExtra("TITLEBAR_MAIN_BUTTON_IDX", titlebarMainButtonIdxIfCreated);
		}
		if (changeForcely) {
			intent.putExtra("CHANGE_TAB", true);
		}
		
		context.startActivity(intent);
		
	}

	public static void goToFdrMain(Context context, int mainTabIdxIfCreated, boolean changeForcely) {
		goToFdrMain(context, mainTabIdxIfCreated, -1, changeForcely);
	}

	/**
	 * Returns null when no id has been stored.
	 */
	public static String getDeviceId() {
		return FdrManager.getDefaultSharedPref().getString("DEVICE_ID", null);
	}

	/**
	 * Null or empty ids are ignored, so an existing id is never cleared here; commit writes
	 * synchronously.
	 */
	public static void setDeviceId(String did) {
		if (!FdrUtil.isNullOrEmpty(did)) {
			SharedPreferences.Editor editor = FdrManager.getDefaultSharedPref().edit();
			editor.putString("DEVICE_ID", did);
			editor.commit();
		}
	}

	public static void setDeviceId(SesData data) {
		setDeviceId(data.getBodyString("DI"));
	}

	/**
	 * A mutable flag that is also used as a lock, so synchronized blocks can guard the boolean it
	 * carries.
	 */
	public static class BooleanLock {
		public boolean bool;
		
		public BooleanLock(boolean boolval) {
			bool = boolval;
		}
		
		@Override
		public String toString() {
			return bool+"";
		}
	}

	/**
	 * Written to and read from the history file; the fixed serialVersionUID keeps stored objects
	 * readable while the fields stay compatible.
	 */
	public static class FdrHistory implements Serializable {
		private static final long serialVersionUID = 2052685352134391860L;
		public String prevNumber;
		
		@Override
		public String toString() {
			return "prevNumber="+prevNumber;
		}
	}
	
	/**
	 * Resolved once, when the class loads, from the external storage root.
	 */
	public final static String HIST_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/miritor/hist.dat";
	
	public static void saveHistory(FdrHistory hist) {
		ObjectOutputStream oos = null;
		try {
			// The miritor directory must already exist; otherwise the write fails and is only
			// logged.
			oos = new ObjectOutputStream(new FileOutputStream(HIST_FILE_PATH));
			oos.writeObject(hist);
			FdrUtil.log("FdrManager.saveHistory: done."+"("+hist+")");
		}
		catch (Exception e) {
			FdrUtil.logw(e.toString());
		}
		finally {
			if (oos != null) {
				try {
					oos.close();
				}
				catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Returns null when the file is missing or cannot be read. resolveClass accepts only
	 * FdrHistory, so a stream that names any other class fails with InvalidClassException.
	 * Whenever a file exists but yields no object, it is deleted.
	 */
	public static FdrHistory loadHistory() {
		FdrHistory hist = null;
		
		File file = new File(HIST_FILE_PATH);
		if (!file.exists()) {
			return hist;
		}
		
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(file)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!FdrHistory.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in history file");
					}
					return super.resolveClass(desc);
				}
			};
			hist = (FdrHistory) ois.readObject();
			FdrUtil.log("FdrManager.loadHistory: done."+"("+hist+")");
		}
		catch (Exception e) {
			FdrUtil.logw(e.toString());
		}
		finally {
			if (ois != null) {
				try {
					ois.close();
				}
				catch (Exception e) {}
			}
			// an unreadable history file is discarded
			if (hist == null) {
				file.delete();
			}
		}
		
		return hist;
	}
	
	/**
	 * Compares the device's own number with the number the user entered, after both are passed
	 * through toFullNumber. Returns false if any of the five values is null or empty. Example:
	 * device "0101234" with nation code "82" becomes "82101234", which matches an entered
	 * "0101234" whose cleaned nation code is "82".
	 */
	public static boolean checkDeviceAuth(FdrApplication fdrApp) {
		boolean eq = false;
		
		String deviceNumber = fdrApp.tmpMyPhoneNumber;
		String deviceCountryCode = fdrApp.tmpMyCountryCode;
		String deviceNationCode = Countries.getInstance().getNationCode(deviceCountryCode);
		String inputNumber = fdrApp.tmpPhoneNumber;
		String inputNationCode = FdrUtil.onlyNumber(fdrApp.tmpNationCode);

		FdrUtil.log("checkDeviceAuth: deviceNumber="+deviceNumber+", deviceCountryCode="+deviceCountryCode+", deviceNationCode="+deviceNationCode+", inputNumber="+inputNumber+", inputNationCode="+inputNationCode);
		
		if (!FdrUtil.isNullOrEmpty(deviceNumber)
		&& !FdrUtil.isNullOrEmpty(deviceCountryCode)
		&& !FdrUtil.isNullOrEmpty(deviceNationCode)
		&& !FdrUtil.isNullOrEmpty(inputNumber)
		&& !FdrUtil.isNullOrEmpty(inputNationCode)) {
			String deviceFullNumber = toFullNumber(deviceNumber, deviceNationCode);
			String inputFullNumber = toFullNumber(inputNumber, inputNationCode);
			eq = deviceFullNumber.equals(inputFullNumber);
			FdrUtil.log("checkDeviceAuth: deviceFullNumber="+deviceFullNumber+", inputFullNumber="+inputFullNumber+", equal="+eq);
		}
		return eq;
	}
	
	// replaces a leading 0 with the nation code
	private static String toFullNumber(String number, String nationCode) {
		// Example: "0123" with "44" gives "44123"; a number without a leading 0 is returned
		// unchanged.
		String fullNumber = number;
		if (number.startsWith("0")) {
			fullNumber = nationCode + number.substring(1);
		}
		return fullNumber;
	}
	
	/**
	 * Requests the points value from the session with code 1201. The background step only records
	 * the handler, and the send happens in onPostExecute on the main thread. With a null handler,
	 * a default one stores the PT field of a 1202 reply in FdrApplication.points and ignores all
	 * other messages.
	 */
	public static void loadFPoints(final Handler handler) {
		log(".loadFPoints");
		
		AsyncTask<Handler, Void, Void> task = new AsyncTask<Handler, Void, Void>() {
			Handler handler;
			
			@Override
			protected Void doInBackground(Handler... params) {
				handler = params[0];
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				SesData data = new SesData(1201);
				if (handler == null) {
					handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							SesData result = (SesData) msg.obj;
							switch (msg.what) {
							case 1202:
								if (result.has("PT")) {
									FdrApplication.points = result.getBodyInt("PT");
								}
								break;
							}
						}
					};
				}
				data.setHandler(handler);
				SesManager.send(data);
			}
		};
		task.execute(handler);
	}
	
	/**
	 * Adds the class name as a prefix; callers pass text that starts with a dot.
	 */
	static void log(String log) {
		FdrUtil.log("FdrManager"+log);
	}
}
