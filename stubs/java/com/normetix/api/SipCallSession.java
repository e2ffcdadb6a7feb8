package com.normetix.api;

import com.normetix.utils.CallsUtils;

import java.util.Locale;

/**
 * Stands in for the SIP library's call session: one call as the service keeps it (pjsip invite
 * state, last SIP status, remote contact, direction) and its RTP counters. No audio flows, so the
 * counters move only with what the remote side and DTMF send.
 */
public class SipCallSession {
	public static final int NULL = 0, CALLING = 1, INCOMING = 2, EARLY = 3, CONNECTING = 4, CONFIRMED = 5,
			DISCONNECTED = 6;

	protected int callId;
	protected int callState;
	protected int lastStatusCode;
	protected boolean incoming;
	protected String remoteContact;
	protected int rxPkts, rxLost, txPkts;

	public int getCallId() { return callId; }
	public int getCallState() { return callState; }
	/** 1 (active) while confirmed, else 0 (none). */
	public int getMediaStatus() { return callState == CONFIRMED ? 1 : 0; }
	public boolean isActive() { return callState != NULL && callState != DISCONNECTED; }
	public boolean isAfterEnded() { return callState == DISCONNECTED; }
	public boolean isBeforeConfirmed() { return isActive() && callState != CONFIRMED; }
	/** Nothing holds a call here. */
	public boolean isLocalHeld() { return false; }
	public boolean isRemoteHeld() { return false; }
	/** No SRTP here. */
	public boolean isSecure() { return false; }
	public boolean isIncoming() { return incoming; }
	public int getLastStatusCode() { return lastStatusCode; }
	public String getRemoteContact() { return remoteContact; }

	/** The stack's call dump: RX before TX, each with "pkt loss=<count> (<percent>%)". */
	@Override
	public String toString() {
		float lossPercent = rxLost == 0 ? 0 : rxLost * 100f / (rxPkts + rxLost);
		return "Call " + callId + " [" + CallsUtils.getStringCallState(callState) + "] " + remoteContact
				+ "\n  RX total " + rxPkts + "pkt, pkt loss=" + rxLost
				+ " (" + String.format(Locale.US, "%.1f", lossPercent) + "%)"
				+ "\n  TX total " + txPkts + "pkt, pkt loss=0 (0.0%)\n";
	}
}
