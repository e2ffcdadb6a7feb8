/*
 * Checks CallManager helpers without a login: CalllogIdPair key parsing, the call-log values built
 * for an ended SIP call, the packet-loss percentage read from a call dump, and FdrSipServiceHelper
 * rebinding. The SIP session is an anonymous subclass, and ISipService is a dynamic proxy whose
 * every method returns the dump text.
 */
package com.miritor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CallLog;

import com.miritor.TestEnv;
import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.service.SipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/** The rules the call jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

	@Test
	public void calllogIdPairKeys() {
		// makeKey(42, 7) gives the text "42#7", which parses back to an equal pair with the same
		// hash.
		CallManager.CalllogIdPair pair = CallManager.CalllogIdPair.parseIdPair(CallManager.CalllogIdPair.makeKey(42, 7));
		assertEquals("42#7", pair.toString());
		assertEquals(new CallManager.CalllogIdPair(42, 7), pair);
		assertEquals(new CallManager.CalllogIdPair(42, 7).hashCode(), pair.hashCode());
		CallManager.CalllogIdPair appOnly = CallManager.CalllogIdPair.parseIdPair("0#7");
		assertFalse(appOnly.hasCalllogId());
		assertTrue(appOnly.hasFdrCalllogId());
		// A part that is not a number parses as 0 instead of failing, a missing second part
		// becomes 0, and an empty key gives null.
		assertEquals("0#7", CallManager.CalllogIdPair.parseIdPair("x#7").toString());
		assertEquals("42#0", CallManager.CalllogIdPair.parseIdPair("42").toString());
		assertNull(CallManager.CalllogIdPair.parseIdPair(""));
	}

	static SipCallSession call(boolean in, int status) {
		return new SipCallSession() {
			{
				// The anonymous subclass's initializer sets the session fields the log code reads.
				incoming = in;
				lastStatusCode = status;
				remoteContact = "<sip:7002@127.0.0.1>";
			}
		};
	}

	static String typeNewDuration(SipCallSession call, long callStart) {
		// Only TYPE, NEW and DURATION are read back from the values built for the call.
		ContentValues cv = CallManager.logValuesForFdrCall(TestEnv.app(), call, callStart, null);
		return cv.getAsInteger(CallLog.Calls.TYPE) + " " + cv.getAsInteger(CallLog.Calls.NEW) + " " + cv.getAsLong(CallLog.Calls.DURATION);
	}

	@Test
	public void callLogTypeOfAnEndedCall() {
		// A start 12.5 s ago gives a duration of 12: the fraction is dropped.
		long talked = System.currentTimeMillis() - 12500;
		// Android call-log types are 1 incoming, 2 outgoing, 3 missed; an outgoing call is 2
		// whatever its final status, and one that never connected lasts 0.
		assertEquals("2 0 12", typeNewDuration(call(false, 200), talked));
		assertEquals("2 0 0", typeNewDuration(call(false, 486), 0));
		assertEquals("1 0 12", typeNewDuration(call(true, 200), talked));
		// An incoming call ending with 487 was never answered: missed, and flagged new.
		assertEquals("3 1 0", typeNewDuration(call(true, 487), 0));
		assertEquals("1 0 0", typeNewDuration(call(true, 603), 0)); // declined: incoming, not missed
	}

	static float loss(String dump) {
		ISipService service = (ISipService) Proxy.newProxyInstance(ISipService.class.getClassLoader(),
				new Class<?>[] { ISipService.class }, (proxy, method, args) -> dump);
		return CallManager.getCurrentLossPercent(0, service);
	}

	@Test
	public void lossPercentOfTheCallDump() {
		// The receive figure is taken: 12.5 from the RX line, not 3.6 from TX; a dump with no RX
		// line gives -1.
		assertEquals(12.5f, loss("Call 0 [CONFIRMED]\n  RX total 70pkt, pkt loss=10 (12.5%)\n  TX total 80pkt, pkt loss=3 (3.6%)\n"), 0);
		assertEquals(-1f, loss("Call 0 [CONFIRMED] no media"), 0);
		// A receive loss of 50.0% counts as over the limit.
		assertTrue(CallManager.isLossOver("RX total 1pkt, pkt loss=1 (50.0%) TX total 2pkt, pkt loss=0 (0.0%)"));
	}

	@Test
	public void sipServiceHelperBindsAgainAfterAnUnbind() {
		shadowOf(TestEnv.app()).setComponentNameAndServiceForBindService(new ComponentName(TestEnv.app(), SipService.class),
				Robolectric.buildService(SipService.class).get().onBind(null));
		FdrSipServiceHelper helper = new FdrSipServiceHelper(TestEnv.app());
		// Binding goes through the binder registered with the shadow application; the looper must
		// run before getService returns it.
		helper.bindService();
		shadowOf(Looper.getMainLooper()).idle();
		helper.unbindService();
		assertNull(helper.getService());
		// unbindService has cleared the service, and binding again must bring it back.
		helper.bindService();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(helper.getService());
	}
}
