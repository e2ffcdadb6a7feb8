/*
 * Shows the privacy policy by loading a fixed web address into the screen's WebView when the
 * activity is created.
 */
package com.miritor.config;

import android.os.Bundle;
import android.webkit.WebView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;

/**
 * 개인정보 취급방침
 *
 */
public class ConfigPrivacyPolicy extends AFdrActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_privacypolicy);
		WebView web = (WebView) findViewById(R.id.config_browser);

		String url = "http://www.policy-host.example";
		web.loadUrl(url);
	}
}
