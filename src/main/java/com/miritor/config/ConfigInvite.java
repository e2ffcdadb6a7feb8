/*
 * Shows a list of invitation channels (KakaoTalk, LINE, SMS, Facebook, Twitter) and launches the
 * matching intent when a row is tapped. onCreate first checks the package manager for the two
 * messenger apps and stores the results in fields. It then builds MenuAdapter, whose constructor
 * reads those fields to drop the rows of missing apps, so the checks must run before the adapter
 * is created. The adapter keeps the visible labels and their original channel numbers in two
 * parallel arrays. Each row's click handler maps its position back through the number array to
 * pick the channel.
 */
package com.miritor.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrUtil;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigInvite extends AFdrActivity {

	/**카카오톡 패키지네임*/
	final String PACKAGE_KAKAOTALK = "com.kakao.talk";
	/**라인 패키지네임*/
	final String PACKAGE_LINE = "jp.naver.line.android";
	
	/** 기본초대문구 */
	final String inviteText = FdrUtil.getString(R.string.MORE_SHARE_PLACEHOLDER_TEXT);
	
	/** 카카오톡 설치여부 */
	boolean kakaotalkInstalled = false;
	/** 라인 설치여부 */
	boolean lineInstalled = false; 
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_invite);

		// 카카오톡 설치 여부를 확인한다.
		PackageManager pm = getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(PACKAGE_KAKAOTALK);
		// A null launch intent means the package has no launchable activity, and that is treated
		// as not installed.
		this.kakaotalkInstalled = (intent != null);

		// 라인 설치 여부를 확인한다.
		Intent intent_line = pm.getLaunchIntentForPackage(PACKAGE_LINE);
		this.lineInstalled = (intent_line != null);
		
		// 초대 메뉴 리스트를 설정한다.
		ListView list = (ListView) findViewById(R.id.config_invite_list);
		// The adapter constructor reads kakaotalkInstalled and lineInstalled, so it has to be
		// created after both checks above.
		list.setAdapter(new MenuAdapter(this, R.layout.config_invite_list));
		
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 5 and 3 are the ones this screen passes for SMS and for the Facebook and Twitter
		// web pages. On return from any listed code, the application-wide locked flag is cleared
		// whatever the result code is.
		if (requestCode == 5 || requestCode == 1 || requestCode == 3) {
			FdrApplication.locked = false;
		}
	}

	/**
	 * 메타정보 작성후 리턴한다.
	 * 
	 * @return 메타정보
	 */
	private String getMetaInfo() {
		// metainfo 작성
		JSONArray infoArr = new JSONArray();
		// Builds {"metainfo":[{os, devicetype, installurl, executeurl}]}. If a put throws, the
		// exception is ignored and whatever infoObj holds at that point is encoded, at least {}.
		JSONObject infoObj = new JSONObject();
		try {
			// 안드로이드용 마켓 주소 예시 ( 인텐트 경로확인지원 )
			Map<String, String> android = new Hashtable<String, String>();
			android.put("os", "android");
			android.put("devicetype", "phone");
			android.put("installurl",
					"market://details?id=com.miritor");
			android.put("executeurl", "miritor://start");
			infoArr.put(new JSONObject(android));
			infoObj.put("metainfo", infoArr);
		} catch (Exception ex) {
			// 예외처리는 없습니다.
		}
		// Returns the JSON text URL-encoded so it can go straight into the kakaolink query string
		// as the metainfo parameter.
		return URLEncoder.encode(infoObj.toString());
	}

	class MenuAdapter extends BaseAdapter {

		Context context = null;
		int layout = 0;
		/**
		 * Labels are in fixed channel order: 0 KakaoTalk, 1 LINE, 2 SMS, 3 Facebook, 4 Twitter.
		 * arrIndex keeps the same order, so the two arrays stay aligned after removals.
		 */
		private String[] arrMenu = {
				FdrUtil.getString(R.string.SETTINGS_INVITE_KAKAOTALK),
				FdrUtil.getString(R.string.SETTINGS_INVITE_LINE),
				FdrUtil.getString(R.string.SETTINGS_INVITE_SMS),
				FdrUtil.getString(R.string.SETTINGS_INVITE_FACEBOOK),
				FdrUtil.getString(R.string.SETTINGS_INVITE_TWITTER)
		};

		LayoutInflater linflater;
		private int arrIndex[] = { 0, 1, 2, 3, 4 };

		public MenuAdapter(Context c, int ly) {
			context = c;
			layout = ly;
			
			// 라인이 설치되어 있지 않으면 삭제한다.
			if (!lineInstalled) {
				// LINE is removed before KakaoTalk because removing index 0 first would shift LINE
				// to index 0, and index 1 would then drop SMS. For example, with only KakaoTalk
				// missing, arrMenu becomes LINE, SMS, Facebook, Twitter and arrIndex becomes 1, 2,
				// 3, 4, so visible row 0 still resolves to channel 1. With both apps missing,
				// arrIndex is 2, 3, 4.
				arrMenu = ArrayUtils.remove(arrMenu, 1);
				arrIndex = ArrayUtils.remove(arrIndex, 1);
			}

			// 카카오톡이 설치되어 있지 않으면 삭제한다.
			if (!kakaotalkInstalled) {
				arrMenu = ArrayUtils.remove(arrMenu, 0);
				arrIndex = ArrayUtils.remove(arrIndex, 0);
			}

			linflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return arrMenu.length;
		}

		public long getItemId(int position) {
			return position;
		}

		public String getItem(int position) {
			return arrMenu[position];
		}
		
		public int getIcon(int position) {
			int index = arrIndex[position];
			Resources res = getResources();
			// The drawable name uses the original channel number, not the row position, so
			// icon_set_f1 stays with LINE even when the KakaoTalk row is gone.
			int resourcesId = res.getIdentifier("icon_set_f" + index, "drawable", "com.miritor");
			return resourcesId;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			View row = null;
			try {
				if (convertView == null) {
					convertView = linflater.inflate(layout, parent, false);
				}
				row = convertView;
				// The row position is stored as the tag so the click listener can read it back.
				// The tag is reset each time a recycled view is bound, so it always matches the
				// current position.
				row.setTag(position);

				ImageView icon = (ImageView) row.findViewById(R.id.config_list_icon);
				TextView text = (TextView) row.findViewById(R.id.config_list_text);
				
				icon.setImageResource(getIcon(position));
				text.setText(getItem(position));

				// 선택시 발생하는 이벤트 처리
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The tapped row position is converted to the channel number via arrIndex.
						// The branches below test channel numbers, not row positions.
						int position =  Integer.parseInt(v.getTag().toString());
						
						// 인덱스로 변경
						position = arrIndex[position];
						
						// SMS로 전송
						if (position == 2) {
							try {
								// SMS인텐트 실행
								Intent intent = new Intent(Intent.ACTION_SENDTO);
								Uri uri = Uri.parse("sms:");
								intent.setData(uri);
								intent.putExtra("sms_body", FdrUtil.getString(R.string.MORE_SHARE_PLACEHOLDER_TEXT));
								// Started for result with code 5, so onActivityResult clears the
								// locked flag when the SMS app returns.
								startActivityForResult(intent, 5);
							} catch (Exception ex) {
								FdrUtil.log(ex);
								toast(R.string.FAIL);
							}
						}
						
						//facebook
						else if (position == 3) {
							try {
								// 페이스북 페이지 열기
				                Intent intent = new Intent(Intent.ACTION_VIEW);
				                Uri uri = Uri.parse("http://www.sample-app.example/facebook.html");
				                intent.setData(uri);
				                startActivityForResult(intent, 3);
							} catch (Exception ex) {
								FdrUtil.log(ex);
								toast(R.string.FAIL);
							}							
						}
						
						//twitter
						else if (position == 4) {
							try {
								// 트위터 공유 페이지 열기
				                Intent intent = new Intent(Intent.ACTION_VIEW);
				                Uri uri = Uri.parse("http://twitter.com/share?text=" + URLEncoder.encode(inviteText));
				                intent.setData(uri);
				                // Uses the same request code 3 as the Facebook page, so returning
				                // from either web page runs the same reset in onActivityResult.
				                startActivityForResult(intent, 3);
							} catch (Exception ex) {
								FdrUtil.log(ex);
								toast(R.string.FAIL);
							}							
						}
						
						// kakaotalk 으로 전송
						else if (position == 0) {
							try {
								// 카카오톡 인텐트 실행
								Intent intent = new Intent(Intent.ACTION_SEND);

								String msg = URLEncoder.encode(inviteText);
								String url = URLEncoder.encode("http://www.sample-app.example");
								String appId = URLEncoder.encode(context.getPackageName());
								String appVer = URLEncoder.encode(context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
								String appName = FdrUtil.getString(R.string.app_name);

								// The metainfo parameter arrives already encoded from getMetaInfo.
								// This intent is started with startActivity, not for result, so
								// returning from KakaoTalk does not reach onActivityResult.
								String kakaotalkUrl = "kakaolink://sendurl?type=app&apiver=2.0&msg=" + msg + "&url=" + url
										+ "&appid=" + appId + "&appver=" + appVer + "&appname=" + appName
										+ "&metainfo=" + getMetaInfo();

								log(kakaotalkUrl);
								
								// 전송할문자 셋팅
								Uri uri = Uri.parse(kakaotalkUrl);

								// 인텐트 설정
								intent.setData(uri);

								// CALL
								startActivity(intent);
							} catch (Exception ex) {
								// Any failure, such as the package lookup for versionName, shows
								// the FAIL text followed by the exception text.
								toast(FdrUtil.getString(R.string.FAIL) + ex.toString());
							}
						}
						
						// line 으로 전송
						else if (position == 1) {
							// 라인 인텐트 실행
							Intent intent = new Intent(Intent.ACTION_SEND);
							// Setting the LINE package directly sends the plain-text invitation to
							// LINE only, with no app chooser.
							intent.setPackage(PACKAGE_LINE);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(Intent.EXTRA_TEXT, inviteText);
							intent.setType("text/plain");
							startActivity(intent);
						}

					}
				});
			} catch (Exception ex) {
				// If inflation throws, null is returned. A later failure returns the view only
				// partly bound.
				FdrUtil.log(".MenuAdapter.getView", ex);
			}
			return row;
		}

	}
	
}
