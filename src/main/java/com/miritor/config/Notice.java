/*
 * Shows the notice web page and then marks notices as seen: the current time in seconds becomes
 * the last notice time, both in memory and in the config table, and the notice badge and flag are
 * cleared. Link taps ending in one of three command words close this screen and open the main
 * screen. Other links are routed by scheme: web links open externally, mailto links go to a mail
 * app, and anything else loads in place.
 */
package com.miritor.config;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;

/**
 * 공지사항 Web 페이지를 load하는 화면.
 *
 */
public class Notice extends AFdrActivity {
	ListView list = null;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_web);
		// Kept so the WebViewClient can pass this activity to goToFdrMain.
		context = this;
		
		TextView webTitle = (TextView)findViewById(R.id.config_web_title);
		webTitle.setText(FdrUtil.getString(R.string.SETTING_ANNOUNCE_TITLE));

		// The address is formatted with the previous lastNoticeTime, so it must be read before
		// that value is overwritten below.
		String strUrl = FdrUtil.getString(R.string.NOTICE_URL, FdrApplication.lastNoticeTime);
		
		WebView web = (WebView) findViewById(R.id.config_web);		
		web.setWebViewClient(client);
		showProgressPopup();
		web.loadUrl(strUrl);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setSupportMultipleWindows(true);
		
		FdrApplication.lastNoticeTime = System.currentTimeMillis() / 1000;
		SQLiteDatabase db = getWritableDatabase();
		FdrConfig.setValue(db, FdrConfig.ConfigKey.LastNoticeTime, ""+FdrApplication.lastNoticeTime);
		FdrMainActivity.hideBadge(4);
		FdrMainActivity.hasNewNotice = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
    WebViewClient client = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgressPopup();
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			log(".shouldOverrideUrlLoading : " + url);
			String url2 = url.toLowerCase();
			// Command endings are checked first, on the lower-cased address, so an http link
			// ending in one of them is treated as a command.
			if (url2.endsWith("gotocontactsall")) {
				finish();
				FdrManager.goToFdrMain(context, 1, 1, true);
			} else if (url2.endsWith("gotocontactsfondora")) {
				finish();
				FdrManager.goToFdrMain(context, 1, 0, true);
			} else if (url2.endsWith("gotosettingpage")) {
				finish();
				FdrManager.goToFdrMain(context, 4, -1, true);
			} else if (url2.startsWith("http")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else if(url2.startsWith("mailto")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				startActivity(intent);
			} else {  // 무조건 로딩
				view.loadUrl(url);
			}
			return true;
		}
	};    
}
