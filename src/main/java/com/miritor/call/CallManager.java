/*
 * Sets up voice calls by pairing a background SIP service with request/reply messages on a session
 * server. startSip starts and binds the service. A requested call is kept in waitingCalls until
 * the service reports registration. onRegistered then replays each waiting entry: outgoing ones go
 * back through call(), which sends a 3001 request and dials the returned call id, and incoming
 * ones get a 3002 reply through answer(). The static fields service, serviceStarted, registered,
 * waitingCalls, inCallFlagIds and inCallActivity are shared by the service callbacks, worker
 * threads and the UI thread. The rest records calls in the system call log and a local fdr_calllog
 * table, builds the merged recent-calls list, and reads RX packet loss from call dumps.
 */
package com.miritor.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Chronometer;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.models.CallerInfo;
import com.normetix.pjsip.NativeLibManager;
import com.normetix.pjsip.PjSipCalls;
import com.normetix.service.SipService;
import com.normetix.utils.Compatibility;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.Errors;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.Recent;
import com.miritor.cmn.Vars;
import com.miritor.cmn.Whats;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.friends.etc.FdrContactFriend;
import com.miritor.message.etc.ChatManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class CallManager {
	
	/**
	 * Thirty seconds. It serves as the expiry for waiting calls (the WaitCall timer, onRegistered
	 * and syncWaitCalls) and as the reply timeout of the 3001 request.
	 */
	private static final int CALL_TIMEOUT = 30*1000;

	public static final int CHECK_TALK_CHECK_MSEC = 7000;
	public static final int CHECK_TALK_COUNT = 14;
	public static final int CHECK_TALK_LOSS_COUNT_LIMIT = 8;
	public static final int CHECK_TALK_PERIOD_MSEC = 500;
	public static final int CHECK_TALK_SKIP_MSEC = 3000;
	/**
	 * isLossOver reports true once the parsed RX loss reaches 50.0 percent or more.
	 */
	public static final float DISCON_LOSS_PERCENT_LIMIT = 50.0F;

	/**
	 * App context used by the start, bind, busy-check and in-call screen code. startSip and
	 * handle3001Recved set it, so one of them must run before those methods.
	 */
	private static Context context;
	/**
	 * One notification object, reused by every showNotiForDirectInCall until
	 * dismissNotiForDirectInCall clears it.
	 */
	private static Notification inCallNotification;

	/**
	 * Set by the binding callback or by onCreateSipService, and cleared on unbind. register and
	 * placeCall check it before any remote call.
	 */
	public static ISipService service;
	/**
	 * Built lazily and cleared by stopSip. stopSip sends its stop broadcast only while this is
	 * non-null.
	 */
	private static Intent serviceIntent;

	public static PreferencesWrapper prefsWrapper;	
	public static PreferencesProviderWrapper prefProviderWrapper;	
	
	private static final String REG_URI_PREFIX = "sip:";
    /**
     * Length of "sip:", which getCurrentCallIp strips from the registrar URI.
     */
    private static final int REG_URI_PREFIX_LEN = REG_URI_PREFIX.length();
	
	/**
	 * Starts as NET_TYPE_NONE and only changes through setNetType. getMiritorVal reads it.
	 */
	private static int netType = -1;
	public static final int NET_TYPE_NONE = -1;
	public static final int NET_TYPE_MOBILE = 0;
	public static final int NET_TYPE_WIFI = 1;
	public static final int NET_TYPE_OTHER = 9999;

	/**
	 * Guards initOnce. The flag is read and set inside a lock on this object. releaseOnce and
	 * startSip clear it, so the next initOnce runs init again.
	 */
	private static FdrManager.BooleanLock once = new FdrManager.BooleanLock(false);
	
	public static boolean serviceStarted = false;
	public static boolean registered = false;
	
	public static boolean needChangeCallServerOnLogin = false;
	public static String newCallServerToChange = null;
	
	public static long serviceStartedTimeMillis = 0;

	/**
	 * Calls waiting for registration, keyed by the peer's fdrId, so each peer has at most one
	 * entry. A concurrent map, because timers, worker threads and the UI thread all add and remove
	 * entries.
	 */
	static ConcurrentHashMap<String, WaitCall> waitingCalls = new ConcurrentHashMap<String, WaitCall>();
	
	/**
	 * Flags of in-call screens that are still live. The outgoing-call task polls this set from a
	 * background thread, and stopDirectInCall removes from it on another thread.
	 */
	public static Set<Integer> inCallFlagIds = ConcurrentHashMap.newKeySet();	
	
	/**
	 * The in-call screen now shown. Messages to it are sent only when its inCallFlagId matches the
	 * call concerned.
	 */
	public static InCallActivity inCallActivity = null; 

	/**
	 * Columns read from the system call log in step 2 of getRecentListByType.
	 */
	private static final String[] CALL_LOG_PROJECTION = {"_id", "number", "type", "date", "duration"};

	/**
	 * Receives the bind result. A disconnect resets both flags, so the next register() binds again
	 * instead of re-registering a dead service.
	 */
	private static ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.w("onServiceConnected", "Bind from service");
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w("onServiceDisconnected", "Unbind from service");
			service = null;
			serviceStarted = false;
			registered = false;
		}
	};

	/**
	 * Called when the SIP service is created, with the interface to use before any binding
	 * completes.
	 */
	public static void onCreateSipService(Context context, ISipService service) {
		log(".onCreateSipService");
		CallManager.service = service;
		initOnce(context);
	}
	
	/**
	 * Resets registration state and records the first start time only. After dropping expired
	 * entries, it asks for registration only when a call is still waiting.
	 */
	public static void onStartSipService() {
		log(".onStartSipService");
		registered = false;
		if(!serviceStarted) {
			serviceStarted = true;
			serviceStartedTimeMillis = System.currentTimeMillis();
		}
		syncWaitCalls();
		if(waitingCalls.size()>0) {
			register();
		}
	}
	
	public static void onDestroySipService() {
		log(".onDestroySipService");
		serviceStarted = false;
		registered = false;
	}

	/**
	 * Replays each waiting call after registration. Example: with callTime 10 000 and now 45 000,
	 * the age is 35 000 ms, above 30 000, so the entry is dropped. Type 2 runs call() again, which
	 * now takes the send branch. Type 1 accepts with result 0. The map's iterator tolerates
	 * removals made during the loop.
	 */
	public static void onRegistered() {
		log(".onRegistered");
		for(String fdrId : waitingCalls.keySet()) {
			WaitCall call = waitingCalls.get(fdrId);
			if(new Date().getTime()-call.callTime>CALL_TIMEOUT) {
				waitingCalls.remove(fdrId);
			} else if(call.type==2){		//outgoing call
				CallManager.call(call.friend);
			} else if(call.type==1){		//incomming call
				answer(call, 0);
			}
		}
	}
	
	/**
	 * A SIP failure restarts the service; binding follows in the same thread.
	 */
	public static void onSipFailed() {
		startSipService();
	}

	/**
	 * Drops entries older than CALL_TIMEOUT without answering the peer or closing a screen. The
	 * per-entry timer does those.
	 */
	private static void syncWaitCalls() {
		for(String fdrId : waitingCalls.keySet()) {
			WaitCall call = waitingCalls.get(fdrId);
			if(new Date().getTime()-call.callTime>CALL_TIMEOUT) {
				waitingCalls.remove(fdrId);
			} 
		}
	}
	
	/**
	 * Initializes the preferences and the sip stack once, until {@link #releaseOnce()} is called.
	 * 
	 * @param context
	 *            service context to use
	 */
	public static void initOnce(Context context) {
		// The flag is set only after init returns, so an exception in init leaves it false and a
		// later call retries.
		synchronized (once) {
			if (!once.bool) {
				init(context);
				serviceStarted = false;
				registered = false;
				once.bool = true;
			}
		}
	}

	/**
	 * Creates the preference wrappers if absent. When a stack library is bundled or present, it
	 * runs needUpgrade. A non-null result means the app version changed: the native stack files
	 * are cleaned and that returned running version is stored as the last known version, so the
	 * next start sees no change.
	 */
	private static void init(Context context) {
		log(".init");
		if(prefsWrapper==null)
			prefsWrapper = new PreferencesWrapper(context);
		if(prefProviderWrapper==null)
			prefProviderWrapper = new PreferencesProviderWrapper(context);
		
		// Eventually update native lib if needed and not in bundle
		if (NativeLibManager.USE_BUNDLE || NativeLibManager.hasStackLibFile(context)) {
			if (NativeLibManager.USE_BUNDLE || NativeLibManager.hasBundleStack(context)) {
				// Check if last version is ok
				Log.v("initOnce", "DEV MODE OR BUNDLE MODE -- still upgrade settings.");
				// Holds the running version code, not the old one. It is null when nothing
				// changed.
				Integer oldVersion = needUpgrade();
				if (oldVersion != null) {
					// If we have been upgraded, erase native libs to refresh
					// them
					NativeLibManager.cleanStack(context);
					// And apply version settings
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor edt = prefs.edit();
					edt.putInt(CallConst.LAST_KNOWN_VERSION_PREF, oldVersion);
					edt.commit();
				}
			} else {
				Log.v("initOnce",
						"It's not the first setup and there is debug stack. We have to check and save current version.");
			}

		} else {
			Log.v("initOnce", "Has no sip stack....");
		}
	}

	/**
	 * Applies version specific upgrades.
	 * 
	 * @return the running version of the client if it changed since the last run. Null if not upgraded.
	 */
	private static Integer needUpgrade() {
		log(".needUpgrade");
		int oldVersion;
		Integer runningVersion = null;
		SharedPreferences prefs = FdrManager.getDefaultSharedPref();
		try {
			PackageInfo pinfo = FdrManager.getPackageInfoDefault();
			runningVersion = pinfo.versionCode;
			// A missing preference reads as 0, so a first run counts as changed unless the version
			// code is itself 0.
			oldVersion = prefs.getInt(CallConst.LAST_KNOWN_VERSION_PREF, 0);
			Log.d("needUpgrade", "Last known version is " + oldVersion + " and currently we are running " + runningVersion);
			if (oldVersion == runningVersion) {
				runningVersion = null;
			} else {
				// Here we can add version specific upgrade
				Compatibility.updateVersion(prefsWrapper, oldVersion, runningVersion);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("needUpgrade", "Not possible to find self name", e);
		}
		// The API-level check runs even if the package lookup failed. It stores its new value
		// right away, while the app version is stored by init.
		oldVersion = prefs.getInt(CallConst.LAST_KNOWN_ANDROID_VERSION_PREF, 0);
		Log.d("needUpgrade", "Last known android version " + oldVersion);
		if (oldVersion != Compatibility.getApiLevel()) {
			Compatibility.updateApiVersion(prefsWrapper, oldVersion, Compatibility.getApiLevel());
			SharedPreferences.Editor edt = prefs.edit();
			edt.putInt(CallConst.LAST_KNOWN_ANDROID_VERSION_PREF, Compatibility.getApiLevel());
			edt.commit();
		}
		return runningVersion;
	}

	/**
	 * Clears the flag without taking the lock, so the next initOnce call runs init again.
	 */
	public static void releaseOnce() {
		once.bool = false;
	}

	/**
	 * Returns without starting when there is no account or the session is not authenticated.
	 * Otherwise it forces init to re-run, clears the quit flag and starts the service.
	 */
	public static void startSip() {
		log(".startSip : serviceStarted="+serviceStarted);
		context = FdrManager.getAppContext();
		if (FdrManager.account == null || !SesManager.authed) {
			log(".startSip : need to login");
			return;
		}
		once.bool = false;
		initOnce(context);
		prefsWrapper.setQuit(false);

		startSipService();
	}
	
	/**
	 * Runs on a new thread: startService, first-run defaults, then bindService. The setup flag is
	 * read before it is written, so isFirstRun reflects the state before this start.
	 */
	private static void startSipService() {
		// Ensure sip stack is started
		if(serviceIntent==null)
			serviceIntent = new Intent(context, SipService.class);
		Thread t = new Thread("StartSip") {
			public void run() {
				log(".startSipService");
				context.startService(serviceIntent);

				// Set first run parameters if needed
				boolean isFirstRun = !prefsWrapper.hasAlreadySetup();
				prefsWrapper.setPreferenceBooleanValue(CallConst.HAS_ALREADY_SETUP, true);

				if (isFirstRun) {
					Compatibility.setFirstRunParameters(prefsWrapper);
				}

				bindService();
			}
		};
		t.start();
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed. The result arrives later in connection, not
	 * in this thread.
	 */
	private static void bindService() {
		// stopSip clears the intent; a call request after it still binds.
		if(serviceIntent==null)
			serviceIntent = new Intent(context, SipService.class);
		Thread t = new Thread() {
			public void run() {
				log(".bindService");
				context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
			};
		};
		t.start();
	}

	/**
	 * Marks quit only when the current connection is valid for incoming calls; the other branch
	 * just logs. It then resets both flags and the intent, so the next start builds a fresh
	 * intent.
	 */
	public static void stopSip() {
		log(".stopSip");
		if (prefProviderWrapper.isValidConnectionForIncoming() ) {
			prefsWrapper.setQuit(true);
		} else {
			ArrayList<String> listOfIncomingNetworks = prefsWrapper.getAllIncomingNetworks();
			if (listOfIncomingNetworks.size()>0) {
				log(".stopSip : networks.size() > 0");
			}
		}
		if (serviceIntent != null) {
			Intent it = new Intent("com.miritor.service.ACTION_SIP_CAN_BE_STOPPED");
			FdrManager.sendBroadcastDefault(it);
		}
		serviceStarted = false;
		registered = false;
		serviceIntent = null;
	}
	
	/**
	 * When bound and started, it re-registers on a daemon thread: registration off, a delay, then
	 * on. Otherwise it only binds, and registration follows through the service's lifecycle
	 * callbacks. The account id comes from saveMyAccountId and is INVALID_ID if none was saved.
	 */
	private static void register() {
		log(".register : serviceStarted="+serviceStarted+", registered="+registered);
		if(service!=null && serviceStarted) {
			Thread th = new Thread() {
				@Override
				public void run() {
					int accountId = restoreMyAccountId();
					log(".register : accountId="+accountId);
					try {
						service.setAccountRegistration(accountId, 0);
						FdrUtil.delay(CallConst.DELAY_FOR_UNREGI_PROBLEM_MSEC);
						service.setAccountRegistration(accountId, 1);
					} catch (Exception e) {
						log(".register",e);
					}
				}
			};
			th.setDaemon(true);
			th.start();
		} else {
			bindService();
		}
	}
	
	/**
	 * A missing friend row gives null, which call() turns into a NO_CALLEE toast.
	 */
	public static void callByFdrId(String fdrId) {
		FdrFriend friend = FdrFriend.getFriendFromDbById(fdrId, FdrApplication.getReadableDatabase());
		call(friend);
	}

	/**
	 * Starts an outgoing call in two passes. The first pass opens the screen, queues the call and
	 * registers. The second pass runs from onRegistered and sends the request. A null callee only
	 * shows a toast.
	 */
	public static void call(final FdrFriend callee) {
		if (callee == null) {
			FdrManager.toast(FdrUtil.getString(R.string.NO_CALLEE));
		} else {
			log(".call : callee="+callee.toString());
			if(serviceStarted && waitingCalls.containsKey(callee.fdrId)) {
				// The flag comes from the queued entry so the same screen stays tracked. Removing
				// the entry also disarms its timeout timer, which acts only on keys still in the
				// map.
				final int inCallFlagId = waitingCalls.get(callee.fdrId).flag;
				waitingCalls.remove(callee.fdrId);
				// Flow for an outgoing call: the first call() only opens the screen and queues a
				// WaitCall, then onRegistered calls call() again and the request is sent here. The
				// flag is checked in inCallFlagIds before and after each step. stopDirectInCall
				// removes it, which turns any later check into "ABORT". The result is always
				// {calleeCallId, msg}, with exactly one of the two set.
				new AsyncTask<Object, Void, String[]>() {
					@Override
					protected String[] doInBackground(Object... params) {
						log(".call.doInBackground");
						if (! inCallFlagIds.contains(inCallFlagId)) {
							log(".call: doInBackground: abort call-1!!!!!!!!!!!");
							return new String[] { null, "ABORT" };
						}
						// The callee fdrId passed to execute().
						String calleeFdrId = (String)params[0];
						Vars vars = FdrManager.vars;
						String si = vars.userId;
						String sn = vars.callId;
						String sm = vars.fdrName;
						String di = calleeFdrId;
						log(".call: si="+si+", sn="+sn+", sm="+sm+", di="+di);
						if (! inCallFlagIds.contains(inCallFlagId)) {
							log(".call: doInBackground: abort call-2!!!!!!!!!!!");
							return new String[] { null, "ABORT" };
						}
						SesData d3001 = new SesData(3001);
						d3001.setFlag(inCallFlagId);
						d3001.putBodyVal("SI", si);
						d3001.putBodyVal("SN", sn);
						d3001.putBodyVal("SM", sm);
						d3001.putBodyVal("DI", di);
						// The registrar address without "sip:", or null when there is no bound
						// account.
						String callServer = getCurrentCallIp(context);
						d3001.putBodyVal("CA", callServer);
						d3001.setTimeoutMsec(CALL_TIMEOUT);
						if (! inCallFlagIds.contains(inCallFlagId)) {
							log(".call: doInBackground: abort call-3!!!!!!!!!!!");
							return new String[] { null, "ABORT" };
						}
						// Blocks for up to CALL_TIMEOUT and may return null, which leaves rt at
						// -1.
						SesData d3002 = SesManager.sendWithWait(d3001);
						if (! inCallFlagIds.contains(inCallFlagId)) {
							log(".call: doInBackground: abort call-4!!!!!!!!!!!");
							return new String[] { null, "ABORT" };
						}
						int rt = -1;
						if(d3002!=null) {
							rt = d3002.getRT();
							// Success. DN is the callee's call id, which placeCall dials. The
							// contact row is updated from the reply first.
							if (rt == 0) {
								String di2 = d3002.getBodyString("DI");
								String calleeCallId = d3002.getBodyString("DN");
								ContactsManager.updateBy3002RecvWhenToCall(di2, calleeCallId);
								return new String[] { calleeCallId, null };
							} else if (rt == Errors.CALL_BUSY || rt == Errors.CALL_BUSY_OLD) {
								if (inCallActivity != null && inCallActivity.inCallFlagId == inCallFlagId) {
									inCallActivity.handler.sendEmptyMessage(Whats.CALL_BUSY);
								}
								return new String[] { null, "BUSY" };
							}
						}
						log(".call: fail: d3002="+d3002);
						// Any other failure closes the screen and drops its flag. The code goes to
						// onPostExecute as text, for example "-1" when no reply came.
						stopDirectInCall(inCallFlagId);
						return new String[] { null, String.valueOf(rt) };
					}

					@Override
					protected void onPostExecute(String[] result) {
						
						// Runs on the UI thread after the task finishes.
						if (result != null) {
							String calleeCallId = result[0];
							String msg = result[1];
							log(".call: calleeCallId="+calleeCallId+", msg="+msg);
							if (calleeCallId != null) {
								// Checked again because the screen can be closed while the request
								// is in flight.
								if (! inCallFlagIds.contains(inCallFlagId)) {
									log(".call: onPostExecute: abort call-9!!!!!!!!!!!");
								} else {
									placeCall(calleeCallId);
								}
							} else if ("ABORT".equals(msg) || "BUSY".equals(msg) || "9997".equals(msg)
									|| "-1".equals(msg)) {
								// nothing to do
							} else {
								// Every code not listed above is shown in the NO_CALL_SERVICE
								// toast.
								FdrManager.toast(FdrUtil.getString(R.string.NO_CALL_SERVICE, msg));
							}
						} else {
							log(".call: onPostExecute: result is null!");
						}
					}
					
				}.execute(callee.fdrId);
			} else {
				// Any waiting call, incoming or outgoing, blocks a new outgoing call.
				if (waitingCalls.size() > 0) {
					FdrManager.toast(FdrUtil.getString(R.string.NO_CALL_SERVICE, "BUSY"));

					log(".call : Line is busy " + callee.fdrId);
				} else {
					// A random flag identifies this screen and is later sent as the 3001 flag.
					int callFlag = FdrUtil.getRandomFlag();
					startDirectInCall(callee, callFlag);
					WaitCall call = new WaitCall(callee, System.currentTimeMillis());
					call.flag = callFlag;
					waitingCalls.put(callee.fdrId, call);
					register();
				}
			}
		}
	}

	/**
	 * Needs a bound service and a non-empty target. An account id >= 0 places the call. INVALID_ID
	 * silently places nothing. Any other id throws. Every failure, remote errors included, ends in
	 * a log line only.
	 */
	private static void placeCall(String toCall) {
		try {
			
			// Make sure we are on correct state to place a call
			if (service == null) {
				throw new Exception("service is null");
			}
			if (  TextUtils.isEmpty(toCall) ) {
				throw new Exception("parameter is null");
			}

			Integer accountToUse = SipProfile.INVALID_ID;
			SipProfile acc = service.getAccount();
			if(acc!=null)
				accountToUse = (int)acc.id;
			log(".placeCall : accountId="+accountToUse+", acc="+FdrUtil.toString(acc)+", accountToUse="+accountToUse);
			if (accountToUse >= 0) {
				// It's a local number, use the active account
				try {
					service.makeCall(toCall, accountToUse);
				} catch (RemoteException e) {
					log(".placeCall : Service can't be called to make the call", e);
				}
				
			} else if (accountToUse != SipProfile.INVALID_ID) {
				throw new Exception("It's an external account, find correct external account");
			}

		} catch (Exception ex) {
			log(".placeCall : ", ex);
		}
	}
	
	/*
	 * Returns the registrar address of the current account without the "sip:" prefix.
	 */
	private static String getCurrentCallIp(Context context) {
		// Example: reg_uri "sip:host:5060" gives "host:5060". A URI without that prefix, a missing
		// account or a remote error gives null.
		if (service != null) {
			SipProfile account = null;
			try {
				account = service.getAccount();
			} catch (Exception ex) {
				log(".getCurrentCallIp : " + ex);
			}
			if (account != null) {
				String sipUri = account.reg_uri;
				if (sipUri != null && sipUri.startsWith(REG_URI_PREFIX)) {
					return sipUri.substring(REG_URI_PREFIX_LEN);
				}
			}
		}
		return null;
	}
	
	/**
	 * Busy when our in-call screen is showing, else when the phone's call state is not idle, and
	 * also whenever any call is waiting. Needs context to be set.
	 */
	private static boolean lineIsBusy() {
		boolean busy = false;
		if (inCallActivity != null) {			// busy on MIRITOR
			busy = true;
		} else {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			int state = telephonyManager.getCallState();		// busy on GSM
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				busy = true;
			}
		}
		if (waitingCalls.size() > 0) {			// busy outgoing or incoming
			busy = true;
		}
		return busy;
	}
	
	public static void handle3001RecvedAsync(final SesData d3001, final Context context) {
		// Off the receiving thread: an unknown caller is looked up on the server, whose reply
		// that thread must deliver.
		new Thread() {
			@Override
			public void run() {
				handle3001Recved(d3001, context);
			}
		}.start();
	}

	/**
	 * Builds the caller from SI, SM and SN. A repeated 3001 from a caller already waiting is
	 * ignored. On a busy line the call is parked and refused with CALL_BUSY. Otherwise a type 1
	 * entry with the sender's CA and flag is queued and registration is requested, and
	 * onRegistered later accepts it.
	 */
	private static void handle3001Recved(SesData d3001, Context context) {
		log(".handle3001RecvedAsync : data="+d3001);
		// Set here because an incoming call can arrive before startSip has stored a context.
		CallManager.context = context;
		FdrFriend caller = new FdrFriend(d3001.getBodyString("SI"));
		caller.name = d3001.getBodyString("SM");
		caller.callId = d3001.getBodyString("SN");
		if(!waitingCalls.containsKey(caller.fdrId)) {
			WaitCall call = new WaitCall(caller);
			call.type = 1;
			call.callIp = d3001.getBodyString("CA");
			call.flag = d3001.getFlag();
			call.callId = caller.callId;
			if (lineIsBusy()) {
				callParking(caller.fdrId, FdrApplication.getWritableDatabase());
				answer(call, Errors.CALL_BUSY);
			} else {
				ContactsManager.updateBy3001RecvWhenInCall(caller.fdrId, caller.callId, 
						caller.name, FdrApplication.getWritableDatabase());
				waitingCalls.put(caller.fdrId, call);
				// Runs before register(). A changed call server clears serviceStarted, which makes
				// register() bind instead of re-registering.
				setCallIp(call.callIp);
				register();
			}
		}
	}
	
	
	
	/**
	 * Sends the 3002 reply on a new thread. It echoes the caller's SI, SN and flag and adds our
	 * id, our call id, the call server and RT. RT is 0 from onRegistered, CALL_BUSY from
	 * handle3001Recved and 1 from the WaitCall timer. Needs FdrManager.account to be set.
	 */
	static void answer(final WaitCall call, final int result){
		log(".answer : result="+result+", call="+call.toString());
		Thread th = new Thread() {
			@Override
			public void run() {
				String si = call.friend.fdrId;
				String sn = call.friend.callId;
				// Removing first keeps the timer and onRegistered from acting on this call again.
				waitingCalls.remove(si);
				log(".answer.run");
				SesData d3002 = new SesData(3002);
				d3002.setFlag(call.flag);
				d3002.putBodyVal("SI", si);
				d3002.putBodyVal("SN", sn);
				d3002.putBodyVal("DI", FdrManager.account.id);
				d3002.putBodyVal("DN", FdrManager.account.callId);
				d3002.putBodyVal("CA", call.callIp);
				d3002.putBodyVal("RT", result);
				SesManager.send(d3002);
			}
		};
		th.start();
	}
	
	/**
	 * Empties the queue. Pending timers then find no key and do nothing.
	 */
	public static void hangup() {
		waitingCalls.clear();
	}
	
	/**
	 * The flag is added before the screen starts, so the screen and the call task see it as live
	 * from the start. The screen gets the callee and the flag. Uses the static context.
	 */
	public static void startDirectInCall(FdrFriend friend, int inCallFlagId) {
		inCallFlagIds.add(inCallFlagId);
		
		Intent intent = new Intent("com.miritor.phone.action.INCALL");
		intent.putExtra(Extras.CALLEE_FDR_ID, friend.fdrId);
		intent.putExtra(Extras.IN_CALL_FLAG_ID, inCallFlagId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		
		showNotiForDirectInCall(friend);
	}

	/**
	 * Removing the flag makes the call task return "ABORT" at its next check. Only the screen
	 * showing this flag is told to close.
	 */
	public static void stopDirectInCall(int inCallFlagId) {
		inCallFlagIds.remove(inCallFlagId);
		if (inCallActivity != null && inCallActivity.inCallFlagId == inCallFlagId) {
			inCallActivity.handler.sendEmptyMessage(Whats.CLOSE_IN_CALL);
		}
	}
	
	/**
	 * Builds the ongoing, non-clearable notification once and refreshes its text and intent on
	 * each call. The text is empty for a null friend. Id 2 is shared with
	 * dismissNotiForDirectInCall.
	 */
	public static void showNotiForDirectInCall(FdrFriend friend) {
		Context context = FdrManager.getAppContext();
		String staticText = "";
		if (friend != null) {
			staticText = friend.name;
		}

		int icon = R.drawable.statusicon_02;
		CharSequence tickerText = FdrUtil.getString(R.string.NOTI_OUTGOING);
		long when = System.currentTimeMillis();
		if (inCallNotification == null) {
			inCallNotification = new Notification(icon, tickerText, when);
			inCallNotification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
		}

		Intent notificationIntent = new Intent("com.miritor.phone.action.INCALL");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// Set the info for the views that show in the notification panel.
		inCallNotification.setLatestEventInfo(context,
				context.getText(R.string.NOTI_OUTGOING), staticText,
				contentIntent);

		NotificationManager notiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.notify(2, inCallNotification);
	}
	
	/**
	 * Does nothing unless a notification was shown. Dropping the cached object makes the next show
	 * build a new one.
	 */
	public static void dismissNotiForDirectInCall() {
		if (inCallNotification != null) {
			NotificationManager notiManager = (NotificationManager) FdrManager
					.getAppContext().getSystemService(
							Context.NOTIFICATION_SERVICE);
			notiManager.cancel(2);
			inCallNotification = null;
		}
	}
	
	/**
	 * Records a call refused as busy. It builds a 4022 chat message from the caller with the S2
	 * text and hands it to ChatManager.handle4022, then logs a missed call. The message id is "M"
	 * plus the time, "." and a random flag, e.g. "M1000.42". An unknown contact gives an empty
	 * number and name.
	 */
	public static void callParking(final String fdrId, final SQLiteDatabase db) {
		FdrContactFriend contact = ContactsManager.getOneContactFromDbByFdrId(fdrId, db);
		long now = System.currentTimeMillis();
		String msgId = "M"+now+"."+FdrUtil.getRandomFlag();
		String groupId = "";
		String fromFdrId = fdrId;
		String fromNumber = contact!=null ? contact.keyNumber : "";
		String fromName = contact!=null ? contact.displayName : "";
		String msgType = "M";
		String msgStr = FdrUtil.getString(R.string.S2);
		String sendTime = String.valueOf(now);
		SesData d4022 = new SesData(4022);
		d4022.putBodyVal("MI", msgId);
		d4022.putBodyVal("GI", groupId);
		d4022.putBodyVal("FI", fromFdrId);
		d4022.putBodyVal("FN", fromNumber);
		d4022.putBodyVal("FM", fromName);
		d4022.putBodyVal("MT", msgType);
		d4022.putBodyVal("MS", msgStr);
		d4022.putBodyVal("ST", sendTime);
		ChatManager.handle4022(d4022, db);
		addFdrMissedCallLog(contact);
	}

	/**
	 * 
	 * @param newNetType
	 *            : one of {@link CallManager#NET_TYPE_NONE} {@link CallManager#NET_TYPE_MOBILE} {@link CallManager#NET_TYPE_WIFI}.
	 */
	public static void setNetType(int newNetType) {
		if (netType != newNetType) {
			netType = newNetType;
		}
	}

	/**
	 * 1 for NET_TYPE_WIFI. 0 for mobile, none and any other type.
	 */
	public static int getMiritorVal() {
		int miritor;
		switch (netType) {
		case NET_TYPE_WIFI :
			miritor = 1;
			break;
		case NET_TYPE_MOBILE :
		default :
			miritor = 0;
			break;
		}
		return miritor;
	}
	
	/**
	 * INVALID_ID removes the key, so restoreMyAccountId then falls back to INVALID_ID.
	 */
	public static void saveMyAccountId(int accId) {
		SharedPreferences prefs = FdrManager.getDefaultSharedPref();
		SharedPreferences.Editor editor = prefs.edit();
		if (accId != SipProfile.INVALID_ID) {
			editor.putInt("my_sip_acc_id", accId);
		} else {
			editor.remove("my_sip_acc_id");
		}
		editor.commit();
	}

	public static int restoreMyAccountId() {
		SharedPreferences prefs = FdrManager.getDefaultSharedPref();
		return prefs.getInt("my_sip_acc_id", SipProfile.INVALID_ID);
	}

	/**
	 * Any Throwable from the native dump, linkage errors included, is logged and null is returned.
	 */
	public static String getCallDump(int callId) {
		String text = null;
		try {
			text = PjSipCalls.dumpCallInfo(callId);
		} catch (Throwable t) {
			Log.w("CM", "(callId=" + callId + ")", t);
		}
		return text;
	}
	
	/**
	 * Any exception from parseDumpText, such as a missing "RX " or "TX " marker, reaches the
	 * caller here, since nothing is caught.
	 */
	public static boolean isLossOver(String dump) {
		LossInfo lossInfo = parseDumpText(dump);
		return lossInfo.percent >= CallManager.DISCON_LOSS_PERCENT_LIMIT;
	}
	
	/**
	 * Returns -1 when the remote call or the parse fails.
	 */
	public static float getCurrentLossPercent(int callId, ISipService service) {
		float fret = -1;
		try {
			String dump = service.showCallInfosDialog(callId);
			LossInfo lossInfo = parseDumpText(dump);
			fret = lossInfo.percent;
		} catch (Throwable t) {
			FdrUtil.log(t);
		}
		return fret;
	}
	
	/**
	 * Packet count and percentage read from the RX section of a dump.
	 */
	static class LossInfo {
		int pkt;
		float percent;
		
		@Override
		public String toString() {
			return "pkt="+pkt+", percent="+percent;
		}
	}
	private static final String PAT_PKT_LOSS = "pkt loss=";
	private static final int PAT_PKT_LOSS_LEN = PAT_PKT_LOSS.length();
	private static final String PAT_OPEN = "(";
	private static final int PAT_OPEN_LEN = PAT_OPEN.length();
	private static final String PAT_CLOSE = "%)";
			
	// Reads the RX packet loss count and percentage from a call dump.
	private static LossInfo parseDumpText(String dump) {
		LossInfo ret = new LossInfo();
		int rxIdx = dump.indexOf("RX ");
		int txIdx = dump.indexOf("TX ");
		String rxStr = dump.substring(rxIdx, txIdx);
		int plIdx = rxStr.indexOf(PAT_PKT_LOSS);
		int opIdx = rxStr.indexOf(PAT_OPEN, plIdx);
		int clIdx = rxStr.indexOf(PAT_CLOSE, opIdx);
		String lossStr = rxStr.substring(plIdx+PAT_PKT_LOSS_LEN, opIdx).trim();
		String percentStr = rxStr.substring(opIdx+PAT_OPEN_LEN, clIdx);
		ret.pkt = Integer.parseInt(lossStr);
		ret.percent = Float.parseFloat(percentStr);
		return ret;
	}

	/**
	 * Prefixes each message with the class name.
	 */
	static void log(String log) {
		FdrUtil.log("CallManager"+log);
	}

	static void log(String log, Exception e) {
		FdrUtil.log("CallManager"+(log==null ? "" : log), e);
	}
	
	public interface UpdateInCallHelper {
		// When call is hung up
		public void onHangup();

		// When call is established (remote accept it)
		public void onStartTalk(SipCallSession callSession);

		// When update remote name from db
		public void onUpdateRemoteName(SipCallSession callSession);
		
		public void onBusy();

		public void onQuit();

		public Chronometer getElapsedTime();

		public void onIncoming();

		public void onOutgoing();

	}
	
	/**
	 * callStart > 0 means the call was answered at that time. Outgoing calls are always OUTGOING.
	 * An incoming call is INCOMING when answered; otherwise it is MISSED, unless the last status
	 * was 603. Duration is whole seconds: a callStart 65 400 ms ago gives 65. The cached name
	 * comes from the SIP-URI lookup, else from the contact, else "".
	 */
	public static ContentValues logValuesForFdrCall(Context context, SipCallSession callInfo, long callStart, FdrContactFriend contact) {
		ContentValues cv = new ContentValues();
		
		int missed = 0;
		int type = -1;

		if (contact != null && !FdrUtil.isNullOrEmpty(contact.keyNumber)) {
			cv.put(CallLog.Calls.NUMBER, contact.keyNumber);
		}
		int isNewVal = 0;
		if (callStart > 0) {
			isNewVal = 1;
		}
		// The later NEW put replaces this one, so NEW ends up equal to the missed flag.
		cv.put(CallLog.Calls.NEW, isNewVal);
		cv.put(CallLog.Calls.DATE, (callStart > 0) ? callStart
				: System.currentTimeMillis());
		
		type = CallLog.Calls.OUTGOING_TYPE;
		missed = 0;
		if (callInfo.isIncoming()) {
			type = CallLog.Calls.MISSED_TYPE;
			missed = 1;
			Log.d("CallLogHelper", "Last status code is " + callInfo.getLastStatusCode());

			if (callStart > 0) {
				type = CallLog.Calls.INCOMING_TYPE;
				missed = 0;
			} else {
				// It's a missed call
				// Though we have a special case for doNotDisturb
				if (callInfo.getLastStatusCode() == 603) {
					// If it's a do not disturb, it has been rejected, so
					// we'll log rejected calls in incoming calls.
					type = CallLog.Calls.INCOMING_TYPE;
					missed = 0;
				}
			}
		}
		cv.put(CallLog.Calls.TYPE, type);
		cv.put(CallLog.Calls.NEW, missed);
		cv.put(CallLog.Calls.DURATION, (callStart > 0) ? ((System
				.currentTimeMillis() - callStart) / 1000) : 0);

		// Fill the values
		String remoteContact = callInfo.getRemoteContact();
		CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(context, remoteContact);
		
		if (callerInfo != null) {
			cv.put(CallLog.Calls.CACHED_NAME, callerInfo.name);
			cv.put(CallLog.Calls.CACHED_NUMBER_LABEL, callerInfo.numberLabel);
			cv.put(CallLog.Calls.CACHED_NUMBER_TYPE, callerInfo.numberType);
		} else {
			cv.put(CallLog.Calls.CACHED_NAME, (contact != null) ? contact.displayName : "");
		}
		
		return cv;
	}
	
	/**
	 * With a number, it inserts into the system call log, links the new row id to the contact's
	 * fdr id in fdr_calllog, marks the recent list stale and broadcasts SAVE_SIPCALL with the row
	 * URI. A failed insert is logged and nothing more happens. Without a number, the row goes only
	 * to fdr_calllog, and only when a contact is given.
	 */
	public static void addFdrCallLog(Context context, ContentValues cv, SipCallSession callInfo, FdrContactFriend contact) {
		Uri result = null;
		String number = cv.getAsString(CallLog.Calls.NUMBER);
		SQLiteDatabase db = FdrApplication.getWritableDatabase();
		
		if (!FdrUtil.isNullOrEmpty(number)) {
			ContentValues extraCv = new ContentValues();
			
			ContentResolver contentResolver = context.getContentResolver();
			try {
				result = contentResolver.insert(CallLog.Calls.CONTENT_URI, cv);
			} catch (Exception e) {
				log(".addFdrCallLog: uri="+CallLog.Calls.CONTENT_URI+", values="+FdrUtil.toString(cv)+", err="+e);
			}
			
			if (result != null) {
				if (contact != null) {
					long calllogId = ContentUris.parseId(result);
					ContentValues cv2 = new ContentValues();
					cv2.put("fdr_id", contact.fdrId);
					cv2.put("calllog_id", calllogId);
					
					db.insert("fdr_calllog", null, cv2);
				} else {
					log(".addFdrCallLog: friend is null!");
				}
				
				FdrApplication.recentCallUpdated = true;

				Intent broadcast = new Intent("de.ub0r.android.callmeter.SAVE_SIPCALL");
				broadcast.putExtra("uri", result.toString());
				String provider = extraCv.getAsString("provider");
				if (provider != null) {
					broadcast.putExtra("provider", provider);
				}
				context.sendBroadcast(broadcast);
			}
		} else {
			if (contact != null) {
				ContentValues val = new ContentValues();
				val.put("fdr_id", contact.fdrId);
				val.put("type", cv.getAsInteger(CallLog.Calls.TYPE));
				val.put("date", cv.getAsLong(CallLog.Calls.DATE));
				val.put("duration", cv.getAsInteger(CallLog.Calls.DURATION));
				db.insert("fdr_calllog", null, val);
				FdrApplication.recentCallUpdated = true;
			}
		}
	}
	
	/**
	 * The same two paths as addFdrCallLog, with fixed values. callStart stays 0, so the row is
	 * MISSED with NEW 1, the current date and duration 0. The name falls back to "".
	 */
	public static void addFdrMissedCallLog(FdrContactFriend contact) {
		ContentValues cv = new ContentValues();
		Uri result = null;
		SQLiteDatabase db = FdrApplication.getWritableDatabase();
		
		int missed = 0;
		int type = -1;
		int callStart = 0;
		boolean validNumber = false;

		if (contact != null && !FdrUtil.isNullOrEmpty(contact.keyNumber)) {
			cv.put(CallLog.Calls.NUMBER, contact.keyNumber);
			validNumber = true;
		}
		int isNewVal = 0;
		if (callStart > 0) {
			isNewVal = 1;
		}
		cv.put(CallLog.Calls.NEW, isNewVal);
		cv.put(CallLog.Calls.DATE, (callStart > 0) ? callStart
				: System.currentTimeMillis());
		
		type = CallLog.Calls.MISSED_TYPE;
		missed = 1;
		
		cv.put(CallLog.Calls.TYPE, type);
		cv.put(CallLog.Calls.NEW, missed);
		cv.put(CallLog.Calls.DURATION, (callStart > 0) ? ((System
				.currentTimeMillis() - callStart) / 1000) : 0);

		String name = "";
		if (contact != null && contact.displayName != null) 
			name = contact.displayName;
		cv.put(CallLog.Calls.CACHED_NAME, name);
		
		if (validNumber) {
			ContentValues extraCv = new ContentValues();
			ContentResolver contentResolver = FdrManager.getContentResolverDefault();

			try {
				result = contentResolver.insert(CallLog.Calls.CONTENT_URI, cv);
			} catch (Exception e) {
				log(".addFdrMissedCallLog: uri="+CallLog.Calls.CONTENT_URI+", values="+FdrUtil.toString(cv)+" , err="+e);
			}
			if (result != null) {
				if (contact != null) {
					long calllogId = ContentUris.parseId(result);
					ContentValues cv2 = new ContentValues();
					cv2.put("calllog_id", calllogId);
					cv2.put("fdr_id", contact.fdrId);
					
					db.insert("fdr_calllog", null, cv2);
				} else {
					log(".addFdrMissedCallLog: friend is null!");
				}
				
				FdrApplication.recentCallUpdated = true;

				Intent broadcast = new Intent("de.ub0r.android.callmeter.SAVE_SIPCALL");
				broadcast.putExtra("uri", result.toString());
				String provider = extraCv.getAsString("provider");
				if (provider != null) {
					broadcast.putExtra("provider", provider);
				}
				FdrManager.sendBroadcastDefault(broadcast);
			}
		} else {
			if (contact != null) {
				ContentValues val = new ContentValues();
				val.put("fdr_id", contact.fdrId);
				val.put("type", cv.getAsInteger(CallLog.Calls.TYPE));
				val.put("date", cv.getAsLong(CallLog.Calls.DATE));
				val.put("duration", cv.getAsInteger(CallLog.Calls.DURATION));
				db.insert("fdr_calllog", null, val);
				FdrApplication.recentCallUpdated = true;
			}
		}
	}
	
	/**
	 * Rebuilds the recent list inside one transaction on a scratch table fdr_calllog_temp. It
	 * copies up to 100 system call-log rows, then up to 100 local-only rows, then reads all rows
	 * back sorted by date. typeFilter > 0 selects one type; otherwise types 1 to 3 (incoming,
	 * outgoing, missed) are used. The given list is cleared, refilled and returned. An SQLite
	 * error is logged, rolls the transaction back and can leave the list partly filled.
	 */
	public static ArrayList<Recent> getRecentListByType(Context context, ArrayList<Recent> recentList, int typeFilter, SQLiteDatabase wDb) {
		if (recentList == null) {
			recentList = new ArrayList<Recent>();
		} else {
			recentList.clear();
		}

		Cursor cursor = null, cur = null, c2 = null, c3 = null; 
		try {
			wDb.beginTransaction();
			
			//=================
			// step-1
			//=================
			long start = System.currentTimeMillis();
			int affected = wDb.delete("fdr_calllog_temp", null, null);
			
			//=================
			// step-2
			//=================
			long end = System.currentTimeMillis();
			log(".getRecentListByType: step-1: time="+(end-start)+", affected="+affected);
			start = System.currentTimeMillis();
			String selection = null;
			String[] selectionArgs = null;
			boolean isAll = false;
			if (typeFilter > 0) {
				selection = CallLog.Calls.TYPE+" = ?";
				selectionArgs = FdrUtil.formatQueryArg(typeFilter);
			} else {
				selection = CallLog.Calls.TYPE+" in (1, 2, 3)";
				isAll = true;
			}
			
			// A one-row probe reads the column set. When the system call log has a logtype column,
			// rows are limited to logtype = 100.
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
					null, 
					null, 
					null, 
					CallLog.Calls.DATE+" DESC LIMIT 1");
			int calllogTypeIdx = cursor.getColumnIndex("logtype");
			if (calllogTypeIdx > -1) {
				selection += " and "+"logtype = 100";
			}
			cursor.close();
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, 
					CALL_LOG_PROJECTION, 
					selection, 
					selectionArgs, 
					CallLog.Calls.DATE+" DESC LIMIT 100");
			
			
			int _idIdx = cursor.getColumnIndex(CallLog.Calls._ID);
			int numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER);
			int typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE);
			int dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE);
			int durationIdx = cursor.getColumnIndex(CallLog.Calls.DURATION);
			
			int rowcnt = 0;
			
			String[] args = new String[1];
			ContentValues cv = new ContentValues();
			while (cursor.moveToNext()) {
				rowcnt++;
				int calllogId = cursor.getInt(_idIdx);
				long date = cursor.getLong(dateIdx);
				int type = cursor.getInt(typeIdx);
				String number = cursor.getString(numberIdx);
				int duration = cursor.getInt(durationIdx);
				long fdrCalllogId = 0;
				long contactId = 0;
				String fdrId = null;
				boolean fdrCall = false;
				
				// A null number is searched for as the string "null".
				args[0] = number != null ? number : "null";
				cur = wDb.rawQuery("select contact_id, fdr_id from fdr_contacts_phone where number = ?", args);
				if (cur.moveToNext()) {
					contactId = cur.getLong(0);
					fdrId = cur.getString(1);
				}
				cur.close();
				
				args[0] = String.valueOf(calllogId);
				cur = wDb.rawQuery("select _id, fdr_id from fdr_calllog where calllog_id = ?",
						args);
				if (cur.moveToNext()) {
					fdrCalllogId = cur.getLong(0);
					// An fdr id found through the phone number wins. The call-log link supplies
					// one only when none was found.
					if (fdrId == null) fdrId = cur.getString(1);
					fdrCall = true;
				}
				cur.close();
				
				cv.clear();
				cv.put("calllog_id", calllogId);
				cv.put("fdr_calllog_id", fdrCalllogId);
				if (number != null) cv.put("number", number);
				cv.put("type", type);
				cv.put("date", date);
				cv.put("duration", duration);
				cv.put("contact_id", contactId);
				if (fdrId != null) cv.put("fdr_id", fdrId);
				cv.put("is_fdr", FdrUtil.tfToIsInt(fdrCall));
				
				wDb.insert("fdr_calllog_temp", null, cv);
				
			}
			cursor.close();
			
			//=================
			// step-2-2
			//=================
			end = System.currentTimeMillis();
			log(".getRecentListByType: step-2: time="+(end-start)+", rowcnt="+rowcnt);
			// When the unfiltered query returns no rows, every local row linked to a system entry
			// is deleted, leaving only local-only rows.
			if (isAll && rowcnt == 0) {
				start = System.currentTimeMillis();
				affected = wDb.delete("fdr_calllog", "calllog_id > 0", null);
				end = System.currentTimeMillis();
				log(".getRecentListByType: step-2-2: time="+(end-start)+", affected="+affected);
			}
			
			//=================
			// step-3
			//=================
			start = System.currentTimeMillis();
			// Local-only rows, with calllog_id 0, are added as calls made through this app.
			String query = "select * from fdr_calllog"+
					" where calllog_id = 0";
			
			String[] args2 = null;
			if (!isAll) {
				query += " and type = ?";
				args2 = FdrUtil.formatQueryArg(typeFilter);
			}
			query += " limit 100";
			c2 = wDb.rawQuery(query, args2);
			
			rowcnt = 0;
			int _idIdx2 = c2.getColumnIndex("_id");
			int fdrIdIdx2 = c2.getColumnIndex("fdr_id");
			int typeIdx2 = c2.getColumnIndex("type");
			int dateIdx2 = c2.getColumnIndex("date");
			int durationIdx2 = c2.getColumnIndex("duration");
			while (c2.moveToNext()) {
				rowcnt++;
				long fdrCalllogId = c2.getLong(_idIdx2);
				String fdrId = c2.getString(fdrIdIdx2);
				int type = c2.getInt(typeIdx2);
				long date = c2.getLong(dateIdx2);
				int duration = c2.getInt(durationIdx2);
				
				cv.clear();
				cv.put("fdr_calllog_id", fdrCalllogId);
				cv.put("type", type);
				cv.put("date", date);
				cv.put("duration", duration);
				cv.put("fdr_id", fdrId);
				cv.put("is_fdr", 1);
				wDb.insert("fdr_calllog_temp", null, cv);
			}
			c2.close();
			end = System.currentTimeMillis();
			log(".getRecentListByType: step-3: time="+(end-start)+", rowcnt="+rowcnt);
			//=================
			// step-4
			//=================
			start = System.currentTimeMillis();
			query = "select * from fdr_calllog_temp"+
					" order by date desc";
			
			c3 = wDb.rawQuery(query, null);
			final int calllogIdIdx3 = c3.getColumnIndex("calllog_id");
			final int fdrCalllogIdIdx3 = c3.getColumnIndex("fdr_calllog_id");
			final int numberIdx3 = c3.getColumnIndex("number");
			final int typeIdx3 = c3.getColumnIndex("type");
			final int dateIdx3 = c3.getColumnIndex("date");
			final int durationIdx3 = c3.getColumnIndex("duration");
			final int contactIdIdx3 = c3.getColumnIndex("contact_id");
			final int fdrIdIdx3 = c3.getColumnIndex("fdr_id");
			final int fdrCallIdx3 = c3.getColumnIndex("is_fdr");
			
			rowcnt = 0;
			while (c3.moveToNext()) {
				rowcnt++;
				long calllogId = c3.getLong(calllogIdIdx3);
				long fdrCalllogId = c3.getLong(fdrCalllogIdIdx3);
				String number = c3.getString(numberIdx3);
				int type = c3.getInt(typeIdx3);
				long date = c3.getLong(dateIdx3);
				int duration = c3.getInt(durationIdx3);
				long contactId = c3.getLong(contactIdIdx3);
				String fdrId = c3.getString(fdrIdIdx3);
				boolean fdrCall = FdrUtil.isIntToTf(c3.getInt(fdrCallIdx3));
				
				FdrContactFriend contact = null;
				
				// The contact is looked up by contact id first, else by fdr id. With neither, name
				// and thumbnail stay null.
				if (contactId > 0) {
					contact = ContactsManager.getContactFromDbByContactId(contactId, wDb);
				} else if (fdrId != null) {
					contact = ContactsManager.getOneContactFromDbByFdrId(fdrId, wDb);
				}
				String name = null;
				String thumb = null;
				if (contact != null) {
					name = contact.displayName;
					thumb = contact.thumbPath;
				}
				
				Recent recent = new Recent(name, thumb, 
						number, 
						type, 
						date, 
						duration, 
						fdrCall, 
						calllogId, 
						fdrCalllogId, 
						contactId, 
						fdrId);
				recentList.add(recent);
			}
			c3.close();
			end = System.currentTimeMillis();
			log(".getRecentListByType: step-4: time="+(end-start)+", rowcnt="+rowcnt);
			wDb.setTransactionSuccessful();
		} catch (SQLiteException sqlite) {
			FdrUtil.log(sqlite);
		} finally {
			try {
				wDb.endTransaction();
			} catch (Exception e) {
				log(".getRecentListByType: "+e);	
			}
			FdrUtil.closeDb(cursor);
			FdrUtil.closeDb(cur);
			FdrUtil.closeDb(c2);
			FdrUtil.closeDb(c3);
		}
		return recentList;
	}
	
	/**
	 * Deletes each pair's system call-log row by _id and its fdr_calllog row by _id. Ids of 0 are
	 * skipped. The transaction covers only wDb, not the resolver deletes. The recent list is
	 * marked stale even if an exception escapes.
	 */
	public static void deleteCallLog(final Context context, final ArrayList<CalllogIdPair> idPairList, final SQLiteDatabase wDb) {
		log(".deleteCallLog: idPairList="+idPairList);
		if (idPairList != null && idPairList.size() != 0) {
			// One-element argument array, reused for every delete.
			String[] args = FdrUtil.formatQueryArg((Object)null);
			ContentResolver resolver = context.getContentResolver();
			try {
				wDb.beginTransaction();
				for (CalllogIdPair idPair : idPairList) {
					if (idPair.hasCalllogId()) {
						args[0] = String.valueOf(idPair.calllogId());
						resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID+" = ?", args);
					}
					
					if (idPair.hasFdrCalllogId()) {
						args[0] = String.valueOf(idPair.fdrCalllogId());
						wDb.delete("fdr_calllog", "_id = ?", args);
					}
				}

				wDb.setTransactionSuccessful();
			} finally {
				try {
					wDb.endTransaction();
				} catch (Exception e) {
					log(".deleteCallLog : "+e);
				}
				FdrApplication.recentCallUpdated = true;
			}
			
		}
	}
	
	/**
	 * Id of a recent entry: a system call-log row id and a local fdr_calllog row id, where 0 means
	 * absent. Its key form is "calllogId#fdrCalllogId". The hash is cached from that string, so
	 * pairs equal by both ids hash alike.
	 */
	public static class CalllogIdPair implements Serializable {
		private static final long serialVersionUID = 8477055618009181228L;
		private long calllogId = 0;
		private long fdrCalllogId = 0;
		private int hashcode;
		
		public CalllogIdPair(long calllogId, long fdrCalllogId) {
			this.calllogId = calllogId;
			this.fdrCalllogId = fdrCalllogId;
			this.hashcode = toString().hashCode();
		}
		
		public boolean hasCalllogId() {
			return calllogId > 0;
		}
		
		public boolean hasFdrCalllogId() {
			return fdrCalllogId > 0;
		}
		
		public long calllogId() {
			return calllogId;
		}
		
		public long fdrCalllogId() {
			return fdrCalllogId;
		}
		
		@Override
		public String toString() {
			return String.valueOf(calllogId)+"#"+fdrCalllogId;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o == this) {
				result = true;
			} else if (o instanceof CalllogIdPair) {
				CalllogIdPair ip = (CalllogIdPair)o;
				if (calllogId == ip.calllogId) {
					if (fdrCalllogId == ip.fdrCalllogId) {
						result = true;
					}
				}
			}
			return result;
		}
		
		@Override 
		public int hashCode() {
			return hashcode;
		}
		
		/**
		 * Examples: "15#0" gives (15, 0), "abc#7" gives (0, 7), "15" gives (15, 0). A null or
		 * empty key gives null. Unparsable parts become 0.
		 */
		public static CalllogIdPair parseIdPair(String key) { 
			CalllogIdPair pair = null;
			if (!FdrUtil.isNullOrEmpty(key)) {
				long calllogId = 0;
				long fdrCalllogId = 0;
				
				String[] array = key.split("#");
				if (array.length > 0) {
					try {
						calllogId = Long.parseLong(array[0]);
					} catch (Exception e) {
					}
				}
				if (array.length > 1) {
					try {
						fdrCalllogId = Long.parseLong(array[1]);
					} catch (Exception e) {
					}
				}
				
				pair = new CalllogIdPair(calllogId, fdrCalllogId);
			}
			return pair;
		}
		
		/**
		 * Gives the same string as toString, so parseIdPair reverses it.
		 */
		public static String makeKey(long calllogId, long fdrCalllogId) { 
			return String.valueOf(calllogId)+"#"+fdrCalllogId;
		}
	}
	
	/**
	 * A call waiting for registration. type 2 means outgoing (the default) and 1 means incoming.
	 * flag stays -1 until the creator sets it.
	 */
	static class WaitCall {
		String callId;
		String callIp;
		long callTime;
		FdrFriend friend;
		int flag = -1;
		int type = 2;
		
		public WaitCall(FdrFriend friend) {
			create(friend, System.currentTimeMillis());
		}
		
		public WaitCall(FdrFriend friend, long callTime) {
			create(friend, callTime);
		}
		
		private void create(final FdrFriend friend, long callTime) {
			this.friend = friend;
			this.callTime = callTime;
			// Give up the call if it is still waiting after the timeout
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (waitingCalls.containsKey(friend.fdrId)) {
						WaitCall call = waitingCalls.get(friend.fdrId);
						if (call.type == 1) {
							answer(call, 1);
						} else {
							stopDirectInCall(call.flag);
						}
						waitingCalls.remove(friend.fdrId);
					}
				}
			};
			timer.schedule(task, CALL_TIMEOUT);
		}
		
		@Override
		public String toString() {
			return "callId="+callId+",type="+type+",callIp="+callIp+",flag="+flag+",callTime="+callTime;
		}
	}
	
	/**
	 * Forwards to the in-call screen when one is showing; otherwise does nothing.
	 */
	public static void startGSMRingToneInCall() {
		if (inCallActivity != null) {
			inCallActivity.startGSMRingTone();
		}
	}
	
	public static void stopGSMRingToneInCall() {
		if (inCallActivity != null) {
			inCallActivity.stopGSMRingTone();
		}
	}
	
	/**
	 * Loads the account if none is loaded. A first or changed call server clears serviceStarted,
	 * so the next register() binds instead of re-registering.
	 */
	public static void setCallIp(String callIp) {
		if(FdrManager.account==null)
			FdrManager.loadAccount();
		if(FdrManager.account.callIp==null 
				|| !FdrManager.account.callIp.equals(callIp)) {
			serviceStarted = false;
		}
		FdrManager.account.callIp = callIp;
	}

}
