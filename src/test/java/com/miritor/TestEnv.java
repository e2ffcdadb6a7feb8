/*
 * Connects one Robolectric test run to the app. start prepares the server, the providers, the
 * preferences and a SipService whose binder the shadow application hands out; launch builds the
 * launcher and uses waitFor to pump the main looper until the login and the SIP account are ready,
 * and open turns the next started intent into an activity. idle creates the services the app
 * starts and caches them in services, so each gets onCreate once and one startCommand per intent.
 * stop lets pending work finish and shuts down the app's core and the server before the next test.
 */
package com.miritor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.miritor.call.CallManager;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.PushManager;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.normetix.service.SipService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import stub.CallLogProviderStub;
import stub.ContactsProviderStub;
import stub.MediaProviderStub;
import stub.SesServer;

/**
 * The host's part for tests: the stand-in server with stubs/accounts.txt, the provider
 * stand-ins, the preferences a registration leaves for account "me", and the services and
 * activities the app starts, created as Android would create them.
 */
public class TestEnv {

	/**
	 * Exposed so tests can add address-book rows for the app to read.
	 */
	public static ContactsProviderStub contacts;
	public static SipService sip;
	/**
	 * Kept so idle reuses this controller when the app starts SipService, instead of creating a
	 * second instance next to the bound one.
	 */
	private static ServiceController<SipService> sipController;
	/**
	 * Keyed by service class name and cleared in start, so service instances never carry over from
	 * one test to the next.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	/** Server, providers and the preferences of "me"; the app is not started yet. */
	public static void start() throws Exception {
		SesServer.start(new File("stubs/accounts.txt"));
		// The authority given to create is the one the app's content resolver queries, so the
		// app's contact reads reach this provider.
		contacts = Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts").get();
		Robolectric.buildContentProvider(CallLogProviderStub.class).create("call_log");
		Robolectric.buildContentProvider(MediaProviderStub.class).create("media");
		// commit writes synchronously, so the values are in place when loadVars runs on the next
		// line.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("USERID", "me").putString("USERPASS", "mepass").putString("CALLID", "7001")
				.putString("FDRNAME", "Me").putString("PHONE_NUMBER", "01011112222").putString("NATION_CODE", "82")
				.commit();
		FdrManager.loadVars();
		services.clear();
		sipController = Robolectric.buildService(SipService.class);
		sip = sipController.get();
		// Any bindService for SipService then receives this instance's binder, the same object
		// tests use through sip.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SipService.class), sip.onBind(null));
	}

	/** start(), then the launcher; waits for the login and the SIP registration; returns the main screen. */
	public static Activity login() throws Exception {
		start();
		return launch();
	}

	/** The launcher after start() (and what a test puts on the server first); as login(). */
	public static Activity launch() throws Exception {
		Robolectric.buildActivity(MiritorActivity.class).setup();
		// All three must hold: the session is authed, CallManager has a service, and that service
		// has an account; otherwise waitFor fails after about 15 s.
		waitFor(() -> SesManager.authed && CallManager.service != null && CallManager.service.getAccount() != null);
		return open();
	}

	/** Stops the app's core and the server; the next test starts afresh. */
	public static void stop() throws Exception {
		// PushManager.sendToServer starts the core again: a push id report still under way ends first.
		for (int i = 0; i < 300 && (starting() || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
			// Up to 300 rounds of 50 ms, about 15 s, running the main looper so work it has queued
			// can finish before the core is stopped.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		FdrManager.stopFdr();
		// Waits up to another 15 s for the connection to close, ending early once both flags are
		// false.
		for (int i = 0; i < 300 && (SesManager.connected || SesManager.authed); i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The server stops last, once the app has let go of its connection.
		SesServer.stop();
	}

	/** Whether a thread still reports the push id or starts the core. */
	static boolean starting() {
		// Matches by stack text: any frame of PushManager, or any call to a method named startFdr.
		return inThread(stack -> stack.contains(PushManager.class.getName()) || stack.contains(".startFdr("));
	}

	/** Whether some thread's stack, as text, matches. */
	public static boolean inThread(Predicate<String> stack) {
		// Each live thread's stack becomes one string, so the predicate can test for frames by
		// substring.
		return Thread.getAllStackTraces().values().stream().map(Arrays::toString).anyMatch(stack);
	}

	/** Creates the activity the app started last, as Android would, and returns it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// An explicit intent names its class; an implicit one is resolved through the manifest's
		// intent filters.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent() != null ? intent.getComponent().getClassName()
				: app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Runs what the new activity queued and creates any services it started.
		idle();
		return activity;
	}

	/** Runs the main looper, creates the services the app started, until done or 15 s. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 300 polls 50 ms apart, about 15 s plus the time idle takes; done is checked
		// before each round, so a condition that already holds returns at once.
		for (int i = 0; i < 300 && !done.call(); i++) {
			idle();
			Thread.sleep(50);
		}
		// Checked once more, so a timeout fails the test here.
		assertTrue(done.call());
	}

	/**
	 * Runs the main looper, then turns each started-service intent into a real service: the first
	 * intent for a class creates it, every intent then gets startCommand, and the looper runs
	 * again for whatever those commands queued.
	 */
	@SuppressWarnings("unchecked")
	public static void idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Loops until no intent is left, so services started from another service's startCommand
		// are handled in the same call.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = name.equals(SipService.class.getName()) ? sipController
						: Robolectric.buildService((Class<Service>) Class.forName(name), intent);
				// create runs only on first use of a class; the map keeps the created controller.
				services.put(name, service.create());
			}
			service.withIntent(intent).startCommand(0, 0);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last frame of this type that "me" sent the server, or null. */
	public static SesData sent(int type) {
		// Scans every frame in order and overwrites on each match, so the last match wins; null
		// when no frame has this type.
		SesData found = null;
		for (SesData d : SesServer.received("me")) if (d.getType() == type) found = d;
		return found;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
