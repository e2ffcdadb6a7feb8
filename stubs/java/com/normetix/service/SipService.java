package com.normetix.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.miritor.call.CallManager;
import com.miritor.cmn.FdrAccount;
import com.miritor.cmn.FdrManager;
import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.pjsip.PjSipCalls;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the SIP library's service (pjsip underneath). It keeps one account, built from the
 * app's account, and the stack's call table, and calls the CallManager hooks the way the library
 * did. Every change of a call's state is broadcast as ACTION_SIP_CALL_CHANGED. No audio and no
 * network: the remote side of a call is driven through remoteInvite, remote and remoteMedia.
 */
public class SipService extends Service {
	public static final String ACTION_SIP_CALL_CHANGED = "com.normetix.service.CALL_CHANGED";

	/** The stack's call table, by call id. */
	public static final Map<Integer, Call> calls = new ConcurrentHashMap<Integer, Call>();
	private static int nextCallId = 0;

	private SipProfile account;
	private String server;
	private boolean registered = false;

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void getVersion() {
		}

		@Override
		public void setAccountRegistration(int accountId, int renew) {
			registered = account != null && account.id == accountId && renew == 1;
			if (registered) {
				CallManager.onRegistered();
			}
		}

		@Override
		public SipProfile getAccount() {
			return account;
		}

		@Override
		public void makeCall(String callee, int accountId) throws RemoteException {
			if (!registered || account.id != accountId) {
				throw new RemoteException("account " + accountId + " is not registered");
			}
			new Call(callee, false);
		}

		@Override
		public String showCallInfosDialog(int callId) {
			return PjSipCalls.dumpCallInfo(callId);
		}

		@Override
		public SipCallSession[] getCalls() {
			ArrayList<SipCallSession> active = new ArrayList<SipCallSession>();
			for (Call call : calls.values()) {
				if (call.isActive()) {
					active.add(call);
				}
			}
			return active.toArray(new SipCallSession[0]);
		}

		/** Takes an incoming call (status 200). */
		@Override
		public void answer(int callId, int status) {
			calls.get(callId).change(SipCallSession.CONFIRMED, status);
		}

		/** A confirmed call ends with BYE (its status stays); else 0 gives 603 (incoming) or 487 (outgoing). */
		@Override
		public void hangup(int callId, int status) {
			Call call = calls.get(callId);
			call.change(SipCallSession.DISCONNECTED, call.getCallState() == SipCallSession.CONFIRMED
					? call.getLastStatusCode() : status != 0 ? status : call.isIncoming() ? 603 : 487);
		}

		/** One RFC 2833 event packet goes out. */
		@Override
		public void sendDtmf(int callId, int keyCode) {
			calls.get(callId).count(0, 0, 1);
		}

		@Override
		public void setMicrophoneMute(boolean on) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).setMicrophoneMute(on);
		}

		@Override
		public void setSpeakerphoneOn(boolean on) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).setSpeakerphoneOn(on);
		}
	};

	/** A call of the table; the remote contact is <sip:user@server>. */
	public class Call extends SipCallSession {
		Call(String user, boolean incoming) {
			callId = nextCallId++;
			this.incoming = incoming;
			remoteContact = "<sip:" + user + "@" + server + ">";
			calls.put(callId, this);
			change(incoming ? INCOMING : CALLING, 0);
		}

		void change(int state, int status) {
			callState = state;
			lastStatusCode = status;
			sendBroadcast(new Intent(ACTION_SIP_CALL_CHANGED).setPackage(getPackageName()));
		}

		void count(int rx, int lost, int tx) {
			rxPkts += rx;
			rxLost += lost;
			txPkts += tx;
		}
	}

	/** A new service is a new stack: its call table starts empty. */
	@Override
	public void onCreate() {
		super.onCreate();
		calls.clear();
		CallManager.onCreateSipService(this, binder);
	}

	/** The account is built again on every start: the call server may have changed. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FdrAccount fdrAccount = FdrManager.account;
		server = fdrAccount.callIp;
		account = new SipProfile();
		account.acc_id = "<sip:" + fdrAccount.callId + "@" + server + ">";
		account.reg_uri = "sip:" + server;
		CallManager.saveMyAccountId((int) account.id);
		CallManager.onStartSipService();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		CallManager.onDestroySipService();
		super.onDestroy();
	}

	/** The remote side: an INVITE from the call id user; the call rings here and the in-call screen opens. */
	public int remoteInvite(String user) {
		Call call = new Call(user, true);
		startActivity(new Intent("com.miritor.phone.action.INCALL").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return call.getCallId();
	}

	/**
	 * The remote side answers a call with a SIP status: 1xx rings, 200 takes it; 200 on a confirmed
	 * call (its BYE) or a status of 300 or more ends it (486 busy, 603 declined, 487 cancelled).
	 */
	public void remote(int callId, int status) {
		Call call = calls.get(callId);
		// Calls here go straight from CALLING, INCOMING or EARLY to CONFIRMED and never hold
		// CONNECTING, unlike pjsip, which reports CONNECTING after a 2xx until the ACK completes
		// the INVITE. Code that waits for CONNECTING is never reached with this stub.
		call.change(status < 200 ? SipCallSession.EARLY : status == 200 && call.getCallState() != SipCallSession.CONFIRMED
				? SipCallSession.CONFIRMED : SipCallSession.DISCONNECTED, status);
	}

	/** The remote side's RTP reaching us: packets received and packets lost. */
	public void remoteMedia(int callId, int received, int lost) {
		calls.get(callId).count(received, lost, 0);
	}
}
