/*
 * Declares the SIP service calls the app makes; Stub has no onTransact or Proxy, so a binder from
 * another process yields null from asInterface, where generated AIDL code would wrap it.
 */
package com.normetix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for the SIP library's service interface (an AIDL binder interface). The service runs
 * in the app's process, so Stub hands out the service's own object: no marshalling.
 */
public interface ISipService extends IInterface {

	/** Liveness probe: a dead binder throws. */
	void getVersion() throws RemoteException;

	/** renew 1 registers the account, 0 unregisters it. */
	void setAccountRegistration(int accountId, int renew) throws RemoteException;

	SipProfile getAccount() throws RemoteException;

	/** Calls the bare call id callee through the account's server. */
	void makeCall(String callee, int accountId) throws RemoteException;

	/** The call's dump, as PjSipCalls.dumpCallInfo. */
	String showCallInfosDialog(int callId) throws RemoteException;

	/** The calls not yet ended. */
	SipCallSession[] getCalls() throws RemoteException;

	/** Answers an incoming call with a SIP status (200 takes it). */
	void answer(int callId, int status) throws RemoteException;

	/** Ends a call; status 0 lets the stack choose (603 declines an incoming call). */
	void hangup(int callId, int status) throws RemoteException;

	void sendDtmf(int callId, int keyCode) throws RemoteException;

	void setMicrophoneMute(boolean on) throws RemoteException;

	void setSpeakerphoneOn(boolean on) throws RemoteException;

	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.normetix.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** null for a null binder (no service bound). */
		public static ISipService asInterface(IBinder obj) {
			return obj == null ? null : (ISipService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
