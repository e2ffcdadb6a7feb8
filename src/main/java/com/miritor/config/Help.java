/*
 * Shows the help page named by the HELP_URL string resource in a WebView with JavaScript on, and
 * keeps a progress popup up until the page finishes. Taps on links are routed by scheme: web links
 * open in an external viewer, mailto links go to a mail app, and any other scheme loads inside
 * this WebView.
 */
package com.miritor.config;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrUtil;

public class Help extends AFdrActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_web);
		WebView web = (WebView) findViewById(R.id.config_web);
		web.getSettings().setJavaScriptEnabled(true);
		
		TextView webTitle = (TextView)findViewById(R.id.config_web_title);
		webTitle.setText(FdrUtil.getString(R.string.SETTING_HELP_TITLE));
		
		web.setWebViewClient(client);
		showProgressPopup();
		web.loadUrl(FdrUtil.getString(R.string.HELP_URL));
		web.getSettings().setJavaScriptEnabled(true);
	}
	
	WebViewClient client = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressPopup();
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			log(".shouldOverrideUrlLoading : " + url);
			String url2 = url.toLowerCase();
			if (url2.startsWith("http")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else if(url2.startsWith("mailto")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(intent);
			} else {  // 무조건 로딩
				view.loadUrl(url);
			}
			// Returning true stops the WebView's own navigation, which is why the last branch
			// loads the address itself.
			return true;
		}
	};
}
