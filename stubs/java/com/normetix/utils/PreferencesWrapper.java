package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Stands in for the SIP library's settings, kept in the default shared preferences.
 */
public class PreferencesWrapper {
	private Context context;
	private SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** The user stopped SIP: the service is not to restart by itself. */
	public void setQuit(boolean quit) {
		setPreferenceBooleanValue("has_been_quit", quit);
	}

	public boolean hasAlreadySetup() {
		return prefs.getBoolean("has_already_setup", false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/** Incoming calls are taken on every network the device has. */
	public ArrayList<String> getAllIncomingNetworks() {
		ArrayList<String> networks = new ArrayList<String>();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {
			networks.add(ni.getTypeName());
		}
		return networks;
	}
}
