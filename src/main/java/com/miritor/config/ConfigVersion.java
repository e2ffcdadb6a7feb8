/*
 * Shows the installed version, fetches a version XML document in the background and displays the
 * first VERSION element in it. FdrVersion splits both version strings into numeric parts and
 * compares them part by part. Only a newer remote version turns the third text line into an update
 * link, which opens the store page for this package.
 */
package com.miritor.config;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesData;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 버전 정보 화면
 * 
 *
 */
public class ConfigVersion extends AFdrActivity {

	TextView text2, text3;
	/**
	 * Digit-only readings of the versions, e.g. "1.2.3" becomes 123.0; the update decision in
	 * onPostExecute uses the FdrVersion pair instead.
	 */
	double currentVersion = 0, latestVersion = 0;
	FdrVersion currentFdrVersion;
	FdrVersion latestFdrVersion;
	String version_old;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_version);

		try {
			// Any failure here is ignored, leaving currentVersion at 0 and currentFdrVersion null.
			version_old = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			currentVersion = Double.parseDouble(version_old.replaceAll("\\D", ""));
			currentFdrVersion = FdrVersion.parse(version_old);
		} catch(Exception e) { }

		TextView text1 = (TextView) findViewById(R.id.txtConfigVersion1);
		text2 = (TextView) findViewById(R.id.txtConfigVersion2);
		text3 = (TextView) findViewById(R.id.txtConfigVersion3);
		text1.setText(FdrUtil.getString(R.string.VERSION_INFO_CURRENT)+" "+version_old);

		// The task is held in a field, so it can be executed only once per activity instance.
		loadVersion.execute();
	}

	// Event Listeners
	View.OnClickListener upgrade_listener = new View.OnClickListener() {
		public void onClick(View v) {
			Uri uri = Uri.parse("market://details?id=com.miritor");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	};
	
	/**
	 * 서버에서 받은 최신 버전 정보를 표시한다.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			SesData recv;
			switch(msg.what) {
				// Reads the VS body field of a received SesData as the latest version and compares
				// it with the digit-only currentVersion.
				case 1122:
    				recv = (SesData) msg.obj;
    				if(recv != null) {
    					latestVersion = Double.parseDouble(recv.getBodyString("VS"));
    					text2.setText(FdrUtil.getString(R.string.VERSION_INFO_LATEST)+" "+latestVersion);
    		    		if(latestVersion > currentVersion) {
    		    			text3.setText(FdrUtil.getString(R.string.VERSION_INFO_UPDATE));
    		    			text3.setOnClickListener(upgrade_listener);
    		    		}
    				}
    				break;
			}
		}
	};

	AsyncTask<String, ProgressDialog, Document> loadVersion = new AsyncTask<String, ProgressDialog, Document>() {
		protected void onPreExecute() { }
		// Runs off the main thread; any network or parse error is logged and yields null, which
		// onPostExecute skips.
		protected Document doInBackground(String...p) {
			Document xml = null;
			try {
				String url = "http://www.vendor-site.example/version.xml";
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				xml = builder.parse(url);
			} catch(Exception e) {
				FdrUtil.log("ConfigVersion 1 : " + e.toString());
			}
			return xml;
		}

		protected void onPostExecute(Document xml) {
			if(xml != null) {
				try {
					// Only the first VERSION element is used, and its text is shown as received.
					// If the installed version could not be parsed, compareTo dereferences null,
					// the exception is logged and no update link appears.
					Node n = xml.getDocumentElement().getElementsByTagName("VERSION").item(0);
					text2.setText(FdrUtil.getString(R.string.VERSION_INFO_LATEST)+" "+n.getTextContent());
					latestVersion = Double.parseDouble(n.getTextContent().replaceAll("\\D", ""));
					latestFdrVersion = FdrVersion.parse(n.getTextContent());
					if(latestFdrVersion.compareTo(currentFdrVersion) > 0) {
						text3.setText("업데이트");
						text3.setOnClickListener(upgrade_listener);
					}
				} catch(Exception e) {
					FdrUtil.log("ConfigVersion 2 : " + e.toString());
				}
			}
		}
	};
	
	private static class FdrVersion implements Comparable<FdrVersion> {
		int[] versionAry;
		int aryLen;
		
		/**
		 * Returns null for a null or empty string. Each dot-separated part keeps its leading
		 * digits, and a part with none stays 0, e.g. "2.10.b" gives [2, 10, 0].
		 */
		public static FdrVersion parse(String versionString) {
			FdrVersion ret = null;
			
			if (FdrUtil.isNullOrEmpty(versionString) == false)
			{
				ret = new FdrVersion();
				String[] sary = versionString.split("\\.");
				int len = sary.length;
				ret.aryLen = len;
				ret.versionAry = new int[len];
				for (int i = 0; i < len; i++)
				{
					try
					{
						// A part is read up to its first non-digit, so "3b" counts as 3.
						ret.versionAry[i] = Integer.parseInt(sary[i].trim().replaceFirst("\\D.*", ""));
					}
					catch (Exception ex)
					{
						
					}

				}
			}

			return ret;
		}

		@Override
		public int compareTo(FdrVersion another) {
			// Returns the difference at the first unequal part, e.g. "1.10" against "1.9" gives 10
			// - 9 = 1, so 1.10 counts as newer where plain string order would put it first.
			int ret = 0;
			
			int len1 = this.aryLen;
			int len2 = another.aryLen;
			// A missing part counts as 0, so "1.2" and "1.2.0" are the same version.
			int n = Math.max(len1, len2);
			for (int i = 0; i < n; i++)
			{
				int v1 = i < len1 ? this.versionAry[i] : 0;
				int v2 = i < len2 ? another.versionAry[i] : 0;
				if (v1 != v2)
				{
					ret = v1 - v2;
					break;
				}
			}

			return ret;
		}
	}
}
