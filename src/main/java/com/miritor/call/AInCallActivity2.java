/*
 * Drives an in-call screen from the SIP service's call list. Each call-change broadcast and each
 * resume re-reads the followed call and maps its state to the subclass callbacks for incoming,
 * outgoing, talking and hung up. Subclasses must call initAfterSetContentView after setting their
 * layout, because that method creates the controls and registers the receiver that onDestroy
 * unregisters. The service comes from this screen's own binding once it is ready, and from
 * CallManager's shared one before that. The handler and delayedQuit close the screen, leaving
 * QUIT_DELAY_MSEC for the end tone after a busy signal or a hang-up.
 */
package com.miritor.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipUri;
import com.normetix.service.SipService;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Whats;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.friends.etc.FdrContactFriend;

/**
 * Base of the in-call screen. It follows the SIP call that the service announces, calls the
 * screen's UpdateInCallHelper methods as the call's state changes, and carries out the screen's
 * controls and dial pad keys on that call.
 */
public abstract class AInCallActivity2 extends AFdrActivity
		implements CallManager.UpdateInCallHelper, Dialpad.OnDialKeyListener {

	/**
	 * Time left for the end tone before the screen closes.
	 */
	static final int QUIT_DELAY_MSEC = 1500;

	/**
	 * The screen was opened for a call we place, before its SIP call exists.
	 */
	protected boolean tempInCall = false;
	/**
	 * Created in initAfterSetContentView, so it is null before that call.
	 */
	protected InCallControls inCallControls;
	/**
	 * Reassigned on every updateFromCall; onTrigger and InCallControls use whichever service was
	 * current at the last update.
	 */
	protected ISipService service;
	FdrSipServiceHelper sipServiceHelper;

	/**
	 * The call this screen follows; null until the service has one.
	 */
	SipCallSession callInfo;
	/**
	 * Wall-clock ms at which the call was first seen CONFIRMED. 0 means talking has not started,
	 * which keeps onStartTalk to a single call; the value also goes into the call log.
	 */
	long callStart = 0;
	/**
	 * Guards the DISCONNECTED branch, so the log entry and the hang-up run once even when more
	 * broadcasts arrive.
	 */
	boolean callEnded = false;

	/**
	 * Created with the activity, so it runs on the UI thread. CallManager sends 1001 (close) and 1002
	 * (callee busy) from worker threads.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Whats.CLOSE_IN_CALL:
				onQuit();
				finish();
				break;
			case Whats.CALL_BUSY:
				onBusy();
				// A busy callee does not close the screen at once; it stays for QUIT_DELAY_MSEC
				// more.
				delayedQuit();
				break;
			}
		}
	};

	BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateFromCall();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here but bound only in onResume.
		sipServiceHelper = new FdrSipServiceHelper(appContext);
	}

	/**
	 * Call right after setContentView: following the call touches the subclass's views.
	 */
	protected void initAfterSetContentView() {
		inCallControls = new InCallControls();
		// Registered here, after the layout exists, because updateFromCall touches the subclass's
		// views. onDestroy always unregisters, and Android throws for a receiver that was never
		// registered, so this method must run for every created screen.
		registerReceiver(callStateReceiver, new IntentFilter(SipService.ACTION_SIP_CALL_CHANGED));
	}

	@Override
	protected void onResume() {
		super.onResume();
		sipServiceHelper.bindService();
		// Re-reads the call on every resume, so state changes missed while paused still reach the
		// screen.
		updateFromCall();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(callStateReceiver);
		sipServiceHelper.unbindService();
	}

	protected void delayedQuit() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips finish when the screen is already closing, for example after
				// CLOSE_IN_CALL.
				if (!isFinishing()) {
					finish();
				}
			}
		}, QUIT_DELAY_MSEC);
	}

	/**
	 * Without a call the screen stays only while a call of ours is being set up (tempInCall). At
	 * the call's end the call log is written once.
	 */
	void updateFromCall() {
		service = sipServiceHelper.getService() != null ? sipServiceHelper.getService() : CallManager.service;
		if (callInfo == null) {
			try {
				// Only the service's first call is followed, and once found it is kept for the
				// screen's life. If the service is still null, the exception is logged and
				// callInfo stays null.
				SipCallSession[] calls = service.getCalls();
				callInfo = calls.length > 0 ? calls[0] : null;
			} catch (Exception e) {
				log(".updateFromCall", e);
			}
		}
		if (callInfo == null) {
			if (!tempInCall) {
				finish();
			}
			return;
		}
		int state = callInfo.getCallState();
		onUpdateRemoteName(callInfo);
		if (state == SipCallSession.INCOMING) {
			onIncoming();
		} else if (state < SipCallSession.CONFIRMED) {
			onOutgoing();
		} else if (state == SipCallSession.CONFIRMED && callStart == 0) {
			callStart = System.currentTimeMillis();
			// The chronometer counts from elapsedRealtime, while callStart keeps wall-clock time
			// for the log.
			getElapsedTime().setBase(SystemClock.elapsedRealtime());
			getElapsedTime().start();
			onStartTalk(callInfo);
		} else if (state == SipCallSession.DISCONNECTED && !callEnded) {
			callEnded = true;
			getElapsedTime().stop();
			onHangup();
			// The remote contact is reduced to its simple displayed form before the contact is
			// looked up by call id.
			FdrContactFriend contact = ContactsManager.getContactFromDbByCallId(
					SipUri.getDisplayedSimpleContact(callInfo.getRemoteContact()));
			CallManager.addFdrCallLog(this, CallManager.logValuesForFdrCall(this, callInfo, callStart, contact),
					callInfo, contact);
			// The log entry is written before the hang-up and the delayed close.
			CallManager.hangup();
			onQuit();
			delayedQuit();
		}
	}

	@Override
	public void onTrigger(int keyCode, int dialTone) {
		try {
			// Sends the key as DTMF on the followed call; a failure, such as no call yet, is only
			// logged.
			service.sendDtmf(callInfo.getCallId(), keyCode);
		} catch (Exception e) {
			log(".onTrigger", e);
		}
	}

	/**
	 * The screen's controls on the call: 2 answer, 3 hang up or reject, 6/7 mute on/off, 10/11
	 * speaker on/off.
	 */
	public class InCallControls {
		/**
		 * Action codes not listed do nothing, and any exception is logged and swallowed.
		 */
		public void dispatchTriggerEvent(int whichAction) {
			try {
				switch (whichAction) {
				case 2:
					// 200 is the SIP OK status, which accepts the incoming call.
					service.answer(callInfo.getCallId(), 200);
					break;
				case 3:
					service.hangup(callInfo.getCallId(), 0);
					break;
				case 6:
				case 7:
					service.setMicrophoneMute(whichAction == 6);
					break;
				case 10:
				case 11:
					service.setSpeakerphoneOn(whichAction == 10);
					break;
				}
			} catch (Exception e) {
				log(".dispatchTriggerEvent: " + whichAction, e);
			}
		}
	}
}
