/*
 * Keeps a random UUID as the registration id and broadcasts it at once; senderIds are ignored and
 * no server is asked.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stands in for com.google.android.gcm.GCMRegistrar, the GCM client helper (push service), which
 * is not served. register() makes a registration id, keeps it for getRegistrationId and hands it
 * to the app the way the push service does: a REGISTRATION broadcast to the app's package with
 * the string extra "registration_id".
 */
public final class GCMRegistrar {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/** Every device here can take pushes. */
	public static void checkDevice(Context context) {
	}

	/** The manifest declares the push receiver. */
	public static void checkManifest(Context context) {
	}

	/** The kept id, or "" before register(). */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString("regId", regId).commit();
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setPackage(context.getPackageName())
				.putExtra("registration_id", regId));
	}
}
