package com.normetix.pjsip;

import com.normetix.service.SipService;

/**
 * Stands in for the SIP library's native call layer (pjsua): the dump of a call of the stack's
 * call table.
 */
public class PjSipCalls {

	public static String dumpCallInfo(int callId) {
		return SipService.calls.get(callId).toString();
	}
}
