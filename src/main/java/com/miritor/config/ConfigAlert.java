/*
 * A settings screen lists seven alert options and keeps each one in the local database through
 * FdrConfig. Rows 0 and 1 hold sound URIs: tapping their box opens a single-choice dialog of
 * system sounds, a tap in it plays the sound into a field, and Save writes that field to the
 * database. Rows 2 to 6 are Y/N flags in list_checked, flipped on tap and written by
 * ConfigRunnable; the preview flag is sent out as a request first and only stored once
 * preview_handler gets a zero result. The two sound adapters own a cursor and a MediaPlayer each,
 * released in onDestroy.
 */
package com.miritor.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrConfig.ConfigKey;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.SesData;

import java.util.HashMap;

/**
 * Activity state is shared by the inner classes: list_checked, ringtone and msgRingtone are read
 * when rows and dialog items are bound and written by clicks and dialog buttons.
 */
public class ConfigAlert extends AFdrActivity {
	 	
	Context context;
	ListView list;
	MsgRingtoneAdapter mrAdapter;
	RingtoneAdapter rAdapter;
	/**
	 * Maps a row position to the config key stored for it; getView and the click handlers both
	 * depend on positions 0 to 6 matching this order.
	 */
	SparseArray<ConfigKey> mapConfigKey;
	
    AlertDialog.Builder rBuilder = null;
    AlertDialog.Builder mrBuilder = null;
	/**
	 * Each dialog is built on its first box tap and reused on later taps.
	 */
	AlertDialog rDialog = null;
	AlertDialog mrDialog = null;
	//알림음, 문자알림음
	String msgRingtone = ""; //문자알림음 Uri 
	String ringtone = "";    //알림음 Uri
    //각 품목 체크(사용유무)
	boolean[] list_checked = new boolean[7];		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_alert);
		// Volume keys on this screen adjust the notification stream.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		this.context = this;
		
	    rBuilder = new AlertDialog.Builder(this); //알림음 다이얼로그
	    mrBuilder = new AlertDialog.Builder(this); //문자알림음 다이얼로그
	    mrAdapter = new MsgRingtoneAdapter();
	    rAdapter = new RingtoneAdapter();
		
		mapConfigKey = new SparseArray<ConfigKey>();
		mapConfigKey.append(0, ConfigKey.Ringtone);
		mapConfigKey.append(1, ConfigKey.MsgRingtone);
		mapConfigKey.append(2, ConfigKey.Preview);
		mapConfigKey.append(3, ConfigKey.MsgPopup);
		mapConfigKey.append(4, ConfigKey.MsgIdlePopup);
		mapConfigKey.append(5, ConfigKey.MsgRingMode);
		mapConfigKey.append(6, ConfigKey.MsgVibrateMode);
		
		//각 품목 사용여부 초기화
		SQLiteDatabase db = getWritableDatabase();
		try{
			// Starts at 2 because keys 0 and 1 hold URIs, not Y/N flags; if a read throws, the
			// remaining flags stay false.
			for (int i=2;i<mapConfigKey.size();i++){
				list_checked[i] = FdrConfig.getValue(db, mapConfigKey.get(i)).equals("Y");
			}
		} catch (Exception ex){
			log(" : " + ex.toString());
		}
		
		//알림음, 문자알림음 초기화
		msgRingtone = FdrConfig.getValue(db, ConfigKey.MsgRingtone);
		ringtone = FdrConfig.getValue(db, ConfigKey.Ringtone);
		
		list = (ListView) findViewById(R.id.config_alert_list);
		list.setDividerHeight(1);
		list.setAdapter(new ListAdapter(this,R.layout.config_alert_list));
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// MediaPlayer.stop can throw when nothing was ever prepared, so its failure is swallowed
		// and release still runs.
		if (mrAdapter != null){
			mrAdapter.releaseCursor();
			try{mrAdapter.mp.stop();}catch(Exception x){}
			mrAdapter.mp.release();
		}
		if (rAdapter != null){
			rAdapter.releaseCursor();
			try{rAdapter.mp.stop();}catch(Exception x){}			
			rAdapter.mp.release();
		}
	}

	
	
	/**
	 * Returns the display title of the saved ringtone URI, or an empty string when none is set or
	 * the lookup throws, for example when no ringtone is found for the URI and getTitle is called
	 * on null.
	 */
	String getRingtoneTitle(){
		String ringtoneTitle = "";
		Uri uri;
		Ringtone ringtone;
		if (!FdrUtil.isNullOrEmpty(this.ringtone)){
			try{
				uri = Uri.parse(this.ringtone);
				ringtone = RingtoneManager.getRingtone(context,uri);
				ringtoneTitle = ringtone.getTitle(context);
			}catch(Exception ex){
				log(".getRingtoneTitle : " +ex);
			}
		}
		return ringtoneTitle;
	}
	
	String getMsgRingtoneTitle(){
		String msgRingtoneTitle = "";
		Uri uri;
		Ringtone ringtone;
		if (!FdrUtil.isNullOrEmpty(msgRingtone)){
			try{
				uri = Uri.parse(msgRingtone);
				ringtone = RingtoneManager.getRingtone(context,uri);
				msgRingtoneTitle = ringtone.getTitle(context);
			}catch(Exception ex){
				log(".getMsgRingtoneTitle : " +ex);
			}
		}
		return msgRingtoneTitle;
	}
	
	/**
	 * 비동기작업을 위한 핸들러
	 */
	Handler preview_handler = new Handler(){
		public void handleMessage(Message msg) {
			log(".preview_handler : " + msg.what);
			switch (msg.what) {
	        case 10 : // 통신 타임아웃
	        	FdrUtil.toastTimeout(actContext);
	            break;
			case 1102 : // 미리보기 설정 응답
				SesData result  = (SesData) msg.obj;
				if (result.getRT() == 0) {
					new ConfigThread(new ConfigRunnable(2)).start();
				} else {
					FdrUtil.log("fail: "+result);
					toast(FdrUtil.getString(R.string.MSG_SAVE_FAILED));
					// Nothing was saved: the flag and its box go back.
					list_checked[2] = !list_checked[2];
					((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
				}
				break;
			default : break;
			}
			
			// Runs after every message, whatever its code, clearing any queued code 10 messages.
			removeMessages(10);
		}
	};
	
	
	/**
	 * 비동기작업을 위한 핸들러
	 */
	Handler refresh_handler = new Handler() {
		public void handleMessage(Message msg) {
			//목록 업데이트
			((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		}
	};	

	
	/**
	 * Writes "Y" or "N" for the row's flag to its mapped key; from the shown callers position is 2
	 * to 6.
	 */
	class ConfigRunnable implements Runnable{	
		int position = -1;
		public ConfigRunnable(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			//알림음 제외. 알림음, 문자알림음의 값은 OK버튼을 눌렀을 때 저장됨.
			if(position > 0) {
				SQLiteDatabase db = getWritableDatabase();
				FdrConfig.setValue(db, mapConfigKey.get(this.position),
						(list_checked[position]) ? "Y" : "N");
			}
 		}
	}
	
	/**
	 * Row count comes from the resource array length, while list_checked and mapConfigKey cover
	 * seven rows, so the array must hold at most seven entries.
	 */
	class ListAdapter extends BaseAdapter{
		Context context = null;
		int layout = 0;
		LayoutInflater linflater;
		private String[] arrSubject = { "폰도라 벨소리", "메시지 알림음", "미리보기",
				"메시지 도착 팝업 알림 사용", "화면 꺼짐 상태에서 알림 팝업", "소리알림", "진동알림"};
		private String[] arrContent = { "", "",
				"알림이 왔을 때 메시지의 내용을 보여줍니다.", "메시지가 도착하면 팝업으로 알려줍니다.",
				"화면 꺼짐 상태에서 팝업 알림을 사용합니다.", "새로운 메시지가 있을 때 소리로 알려줍니다.", "새로운 메시지가 있을 때 진동으로 알려줍니다."};
		
		public ListAdapter(Context con, int layout) {
			this.context = con;
			this.layout = layout;
			// The inline default arrays are replaced here by string resources.
			arrSubject = context.getResources().getStringArray(R.array.config_alert_menu);
			arrContent = context.getResources().getStringArray(R.array.config_alert_menu_desc);
			// The first two descriptions show the titles of the chosen sounds instead of fixed
			// text.
			arrContent[0] = getRingtoneTitle();
			arrContent[1] = getMsgRingtoneTitle();
			this.linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public void notifyDataSetChanged() {
			// Reloads the sound titles from the current fields before rebinding, so a row shows
			// its new title right after Save.
			arrContent[0] = getRingtoneTitle();
			arrContent[1] = getMsgRingtoneTitle();
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return arrSubject.length;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public String getItem(int position) {
			return arrSubject[position];
		}
		
		public String getContent(int position) {
			return arrContent[position];
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try {
				if (view == null) {
					view = linflater.inflate(this.layout, parent, false);
				}

				TextView subject = (TextView) view.findViewById(R.id.config_alert_subject);
				TextView content = (TextView) view.findViewById(R.id.config_alert_content);
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.config_alert_check);

				subject.setText(getItem(position));
				content.setText(getContent(position));
				checkbox.setChecked(list_checked[position]);
				// The tag is how the shared checkboxClick listener learns which row was tapped.
				checkbox.setTag(position);

				// Sound rows get a new click listener on every bind; the listener only opens the
				// dialog, it does not toggle a stored flag.
				if (mapConfigKey.get(position) == ConfigKey.Ringtone) {
					checkbox.setButtonDrawable(R.drawable.checkbox_pop);
					checkbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (rDialog != null) {
								rDialog.show();
							} else {
								rBuilder.setTitle(FdrUtil
										.getString(R.string.NOTIFICATION_SETTING_RINGTONES_TITLE));
								rBuilder.setPositiveButton(
										FdrUtil.getString(R.string.Save),
										ringtoneListener); // 확인버튼
								rBuilder.setNegativeButton(
										FdrUtil.getString(R.string.Cancel),
										ringtoneListener); // 취소버튼
								// No item is preselected here; RingtoneAdapter.getView checks the
								// row whose URI equals the current ringtone.
								rBuilder.setSingleChoiceItems(rAdapter, -1, null);
								rDialog = rBuilder.show();
								rDialog.setCancelable(true);

								rDialog.getListView().setOnItemClickListener(
										new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
												// The tapped sound is played at once and kept in the
												// ringtone field, but it is written to the database
												// only on Save.
												Uri uri = rAdapter.rm.getRingtoneUri(position);
												// reset returns the player to idle so a new data
												// source can be set even while the previous sound is
												// playing.
												rAdapter.mp.reset();
												try {
													rAdapter.mp.setDataSource(context, uri);
													rAdapter.mp.prepare();
													rAdapter.mp.start();
													ringtone = uri.toString();
													log(ringtone);
												} catch (Exception ex) {
													log(ex.toString());
												}
											}
										});
								// 알림음 다이얼로그 취소
								rDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										rAdapter.mp.stop();
										// Save has stored the choice by now; a cancelled one is dropped.
										ringtone = FdrConfig.getValue(getWritableDatabase(), ConfigKey.Ringtone);
										// The tap on the box toggled it on; this clears it again
										// since the box only acts as a dialog trigger.
										CheckBox check = (CheckBox) list.getChildAt(0).findViewById(R.id.config_alert_check);
										check.setChecked(false);
									}
								});
							}
						}
					});
				} else if (mapConfigKey.get(position) == ConfigKey.MsgRingtone) {
					checkbox.setButtonDrawable(R.drawable.checkbox_pop);
					checkbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mrDialog != null) {
								mrDialog.show();
							} else {
								mrBuilder.setTitle(FdrUtil
										.getString(R.string.NOTIFICATION_SETTING_MSGTONES_TITLE));
								// Same flow as the ringtone dialog, but using the notification
								// sound list and the msgRingtone field.
								mrBuilder.setSingleChoiceItems(mrAdapter, -1, null);
								mrBuilder.setPositiveButton(
										FdrUtil.getString(R.string.Save),
										msgRingtoneListener); // 확인버튼
								mrBuilder.setNegativeButton(
										FdrUtil.getString(R.string.Cancel),
										msgRingtoneListener); // 취소버튼
								mrDialog = mrBuilder.show();
								mrDialog.setCancelable(true);
								mrDialog.getListView().setOnItemClickListener(
										new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent,
													View view, int position, long id) {
												// Preview of a tapped notification sound; Save in
												// msgRingtoneListener stores msgRingtone.
												Uri uri = mrAdapter.rm.getRingtoneUri(position);
												mrAdapter.mp.reset();
												try {
													mrAdapter.mp.setDataSource(context, uri);
													mrAdapter.mp.prepare();
													mrAdapter.mp.start();
													msgRingtone = uri.toString();
													log(msgRingtone);
												} catch (Exception ex) {
													log(ex.toString());
												}
											}
										});
								// 문자알림음 다이얼로그 취소
								mrDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface arg0) {
										mrAdapter.mp.stop();
										// Restores the stored value, so a sound tapped but not
										// saved is discarded.
										msgRingtone = FdrConfig.getValue(getWritableDatabase(), ConfigKey.MsgRingtone);
										CheckBox check = (CheckBox) list.getChildAt(1).findViewById(R.id.config_alert_check);
										check.setChecked(false);
									}
								});
							}
						}
					});
				} else {
					checkbox.setButtonDrawable(R.drawable.checkbox);
					checkbox.setOnClickListener(checkboxClick);
				}
			} catch (Exception ex) {
				FdrUtil.log(".ListAdapter.getView", ex);
			}
			return view;
		}
		
		View.OnClickListener checkboxClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 try {
					 int position = Integer.parseInt(v.getTag().toString());
					 // The flag is flipped before any save; for example tapping row 3 while
					 // checked sets it false and ConfigRunnable(3) writes "N".
					 list_checked[position] = !list_checked[position];

					 // Preview is sent as a request with "PV" set to 1 or 0; if the reply fails,
					 // preview_handler flips the flag back.
					 if (mapConfigKey.get(position) == ConfigKey.Preview) {
						 SesData data = new SesData(1101);
						 
	                     data.putBodyVal("PV",list_checked[position] ? 1 : 0);   
	                     ConfigThread cthread = new ConfigThread(data, preview_handler, 5000);
	                     cthread.start();
	                                
					 } else {
	                     
					     //로컬 설정값셋팅
				    	 ConfigThread cthread = new ConfigThread(new ConfigRunnable(position));
				    	 cthread.start();
				    	 
					 }
					 
				 } catch (Exception ex){
					 log(".checkboxClick : " + "FDR ALERT CLICK" +ex);
				 }
			 }
		};
	};
	
	/**
	 * Both buttons end in cancel, so the dialog's cancel listener always runs to stop playback and
	 * reload the stored URI.
	 */
	DialogInterface.OnClickListener msgRingtoneListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON1 is the positive button, labelled Save here.
			if (which == DialogInterface.BUTTON1) { //Save
				SQLiteDatabase db = getWritableDatabase();
				FdrConfig.setValue(db, FdrConfig.ConfigKey.MsgRingtone, msgRingtone);
				((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
			}
			mrDialog.cancel();
		}
	};
	
	/**
	 * Same as msgRingtoneListener, for the ringtone field and dialog.
	 */
	DialogInterface.OnClickListener ringtoneListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON1) { //Save
				SQLiteDatabase db = getWritableDatabase();
				FdrConfig.setValue(db, FdrConfig.ConfigKey.Ringtone, ringtone);
				((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
			}
			rDialog.cancel();
		}
	};
	
	/**
	 * Lists system notification sounds from the RingtoneManager cursor and plays previews on the
	 * notification stream; releaseCursor leaves cursor null, so getCount must not be called after
	 * it.
	 */
	class MsgRingtoneAdapter extends BaseAdapter {
		HashMap<Long, Integer> map = new HashMap<Long, Integer>();
		RingtoneManager rm = null;
		Cursor cursor;
		MediaPlayer mp;
		LayoutInflater linflater;
		
		public MsgRingtoneAdapter() {
			rm = new RingtoneManager(context);
			rm.setType(RingtoneManager.TYPE_NOTIFICATION);
			cursor = rm.getCursor();
			mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			this.linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void releaseCursor() {
			FdrUtil.closeDb(cursor);
			cursor = null;
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public Ringtone getItem(int position) {
			return rm.getRingtone(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the numeric last segment of the sound URI, so a URI ending in 42 yields
			// 42; a non-numeric segment throws NumberFormatException.
			long id = Long.parseLong(rm.getRingtoneUri(position).getLastPathSegment());
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = linflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
			CheckedTextView ctv = (CheckedTextView) view
					.findViewById(android.R.id.text1);
			// A position the cursor cannot reach leaves the recycled row's old text.
			if (cursor.moveToPosition(position)) {
				String rTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				ctv.setText(rTitle);
				view.setTag(position);

				String uri = rm.getRingtoneUri(position).toString();
				// Marks the saved sound as the checked item when its row is bound, which stands in
				// for the -1 preselection given to the builder.
				if (msgRingtone.equals(uri)) {
					mrDialog.getListView().setItemChecked(position, true);
				}
			}
			return view;
		}
	}

	/**
	 * Same as MsgRingtoneAdapter but for phone ringtones, played on the ring stream and compared
	 * against the ringtone field.
	 */
	class RingtoneAdapter extends BaseAdapter {
		HashMap<Long, Integer> map = new HashMap<Long, Integer>();
		RingtoneManager rm = null;
		Cursor cursor;
		MediaPlayer mp;
		LayoutInflater linflater;

		public RingtoneAdapter() {
			rm = new RingtoneManager(context);
			rm.setType(RingtoneManager.TYPE_RINGTONE);
			cursor = rm.getCursor();
			mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_RING);
			this.linflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void releaseCursor() {
			FdrUtil.closeDb(cursor);
			cursor = null;
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@Override
		public Ringtone getItem(int position) {
			return rm.getRingtone(position);
		}

		@Override
		public long getItemId(int position) {
			long id = Long.parseLong(rm.getRingtoneUri(position).getLastPathSegment());
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null)
				view = linflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
			CheckedTextView ctv = (CheckedTextView) view.findViewById(android.R.id.text1);
			if (cursor.moveToPosition(position)) {
				String rTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				ctv.setText(rTitle);
				view.setTag(position);

				String uri = rm.getRingtoneUri(position).toString();
				// Compares in the reverse direction to MsgRingtoneAdapter, so an empty ringtone
				// field simply matches nothing.
				if (uri.equals(ringtone)) {
					rDialog.getListView().setItemChecked(position, true);
				}
			}
			return view;
		}
	}
}
