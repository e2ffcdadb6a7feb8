package com.normetix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stands in for the SIP library's network check. Incoming calls are taken on every network
 * (PreferencesWrapper.getAllIncomingNetworks), so any connected network is valid for them.
 */
public class PreferencesProviderWrapper {
	private Context context;

	public PreferencesProviderWrapper(Context context) {
		this.context = context;
	}

	public boolean isValidConnectionForIncoming() {
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
}
