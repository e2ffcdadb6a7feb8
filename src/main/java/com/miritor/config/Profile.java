/*
 * Shows the signed-in user's profile (photo, phone number, nickname, status line, id, id-search
 * flag and points) and lets the user change the photo and the id-search flag. Loading runs
 * profile_load_run on a worker thread, which reads the local config database, caches the thumbnail
 * image and hands the values to profile_load_handler, which fills the views. A new photo goes
 * through a pick-and-crop activity, then ImagePreviewer; photo_save_run then uploads it over HTTP,
 * and photo_save_handler sends the resulting URLs as session message 1061. Server replies arrive
 * in handler, which writes accepted values back to the local config.
 */
package com.miritor.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrConfig;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.ImageHelper2;
import com.miritor.cmn.ImagePreviewer;
import com.miritor.cmn.SafeClass;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 환경설정 > 프로필
 */
public class Profile extends AFdrActivity implements View.OnClickListener
{
	Context context;
	TextView id;
	TextView points;
	LinearLayout pointsLayout;
	
	/**
	 * Read from shared preferences in onCreate and sent as form fields with every photo upload;
	 * null when the preference is missing.
	 */
	String userId = new String();
	String userPass = new String();
	
	/**
	 * Content URI of the photo to upload, set from the preview result; when it is null
	 * photo_save_run skips the upload, which is how the delete menu item clears the photo.
	 */
	Uri imageUri = null;
	/**
	 * Destination the cropper is told to write to; used as the preview source when the crop result
	 * carries no URI of its own.
	 */
	Uri imageUriCrop = null;
	/**
	 * Crop file in the public DCIM directory, deleted in onDestroy.
	 */
	File imageCrop = null;
	
	/**
	 * Remote photo and thumbnail URLs, loaded from config and replaced by the upload response;
	 * savePhoto sends whatever they hold when it runs.
	 */
	String photo_url = new String(); // 프로필 사진
	String photo_thumb_url = new String(); // 프로필 섬네일 사진
	
    TextView phone = null;
	ImageView photo = null;
	TextView name = null;
	TextView today = null;
	CheckBox id_search = null;
	Button id_regist = null;
	
	FdrApplication app = null;
	ImageHelper img_helper = null;
    
	InputFilter[] in_filters = new InputFilter[] {new InputFilter.LengthFilter(20)}; // input filter
	
	ConfigThread cthread = null;
	
	/**
	 * Group id that onContextItemSelected checks, so it handles only the items added by
	 * onCreateContextMenu.
	 */
	int CONTEXT_GROUP_PHOTO = 1;
	/**
	 * CompressFormat.PNG.toString() is "PNG", so this is "png"; it is the crop file suffix, the
	 * upload file name suffix and the MIME lookup key, and it is upper-cased again for the
	 * cropper's outputFormat extra.
	 */
	String PROFILE_PHOTO_EXTENSION = Bitmap.CompressFormat.PNG.toString().toLowerCase();
	/**
	 * Gives a 14-digit local timestamp, so crop file names differ from second to second.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // init
        setContentView(R.layout.config_profile);       
        context = this;        
        app = getFdrApplication();
        img_helper = new ImageHelper(this);
        
        SharedPreferences pref = FdrManager.getDefaultSharedPref();
        userId = pref.getString("USERID", null);
        userPass = pref.getString("USERPASS", null);
        
        try {                            
            phone = (TextView)findViewById(R.id.txtProfilePhone);
            id = (TextView)findViewById(R.id.txtProfileId);
            photo = (ImageView)findViewById(R.id.imgProfilePhoto);
            name = (TextView)findViewById(R.id.txtProfileName);
            today = (TextView)findViewById(R.id.txtProfileToday);
            id_search = (CheckBox)findViewById(R.id.chkProfileIdSearch);
            id_regist = (Button)findViewById(R.id.btnProfileIdRegist);
            
            points = (TextView)findViewById(R.id.txtPoints);
            pointsLayout = (LinearLayout)findViewById(R.id.layPoints);
          
            // Loading runs off the main thread because it may download the thumbnail; the finally
            // block of the runnable dismisses the popup shown here.
            Thread photo_load_thread = new Thread(profile_load_run);
            showProgressPopup();
            photo_load_thread.start();
            
                        
            // 이벤트
            id_search.setOnCheckedChangeListener(idsearch_listener);
            id_regist.setOnClickListener(id_listener);
            // Registering the photo lets openContextMenu in onClick show the same menu on a plain
            // tap as on a long press.
            registerForContextMenu(photo); // context menu
            photo.setOnClickListener(this);

        } catch(Exception ex) {
            log("LOAD FAIL " + ex);
            SafeClass.Toast2.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
	
    /**
     * 버튼 클릭 이벤트 처리
     * 클릭 시 context menu popup 표시
     */
	@Override
	public void onClick(View v) {
		openContextMenu(v);
	}
	
	/**
	 * ContextMenu 등록
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle(context.getResources().getString(R.string.AlertSelection));
		menu.add(CONTEXT_GROUP_PHOTO, 0, 0, context.getResources().getString(R.string.PhotoOnly));
		menu.add(CONTEXT_GROUP_PHOTO, 1, 0, context.getResources().getString(R.string.PROFILE_PHOTO_DELETE));
	}
	
	/**
	 * ContextMenu 클릭 동작 구현
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() == CONTEXT_GROUP_PHOTO)
		{
			switch (item.getItemId())
			{
				// Item 0 picks an image with crop extras that ask for a square result written as
				// PNG to imageUriCrop; the result returns under request code 6.
				case 0:
					imageCrop = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/miritor_profile_" + sdf.format(new Date()) + "." + PROFILE_PHOTO_EXTENSION);
					imageUriCrop = Uri.fromFile(imageCrop);
					Intent picker = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
					picker.setType("image/*");
					picker.putExtra("crop", "true");	// crop Intent 여부
					picker.putExtra("aspectX", 1);		// 이미지 반영 비율 X
					picker.putExtra("aspectY", 1);		// 이미지 반영 비율 Y
					picker.putExtra("scale", "true"); 	// use real bitmap size
					picker.putExtra("noFaceDetection", true);
					picker.putExtra(MediaStore.EXTRA_OUTPUT, imageUriCrop);
					picker.putExtra("outputFormat", PROFILE_PHOTO_EXTENSION.toUpperCase());
					startActivityForResult(picker, 6);
				    break;
				// Item 1 clears the photo: with imageUri null, photo_save_run skips the upload,
				// and its finally step still calls savePhoto, which sends empty photo and
				// thumbnail URLs.
				case 1:
					imageUri = null;
					photo_url = "";
					photo_thumb_url = "";
					photo.setImageBitmap(ImageHelper2.getDefaultThumb(66.0));
					new Thread(photo_save_run).start();
					break;
			}
		}
		
		return false;
	}
	
	/**
	 * 이미지 선택 종료 후 동작
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request codes chain together: 6 is the crop picker, 3 is the preview that follows it,
		// and 2 is any sub-screen (id registration, name, status line) whose OK result means the
		// profile must be reloaded.
		if (requestCode == 6)
		{
			// 크롭된 사진인 경우 Preview Activity 호출
			if (resultCode == RESULT_OK)
			{
				Intent intent = new Intent(context, ImagePreviewer.class);
				// The preview gets the URI the cropper returned, or else the file it was told to
				// write.
				if (data!= null && data.getData() != null)
					intent.setData(data.getData());
				else
					intent.setData(imageUriCrop);
				startActivityForResult(intent, 3);
			}
			
			FdrApplication.locked = false;
		}
		else
		if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
	            Thread thread = new Thread(profile_load_run);
	            showProgressPopup();
	            thread.start();
	        }
		}
		else
		if (requestCode == 3)
		{
			try {
				// resultCode is not checked here; when data is null, getData throws and the empty
				// catch leaves the photo and the server unchanged.
				imageUri = data.getData();
				// The 66.0 thumbnail is shown at once, before the upload finishes.
				photo.setImageBitmap(img_helper.getThumb(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri), 66.0));
				showProgressPopup();
				new Thread(photo_save_run).start();
			} catch(Exception e) {
				// NOP
			}
		}
	}
	
	/**
	 * 종료
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// crop으로 생성한 임시 파일 삭제
		if (imageCrop != null && imageCrop.exists())
			imageCrop.delete();
	}    



    /**
     * 서버에 프로필 사진정보 저장
     */
    public void savePhoto()
    {
    	log("photo_url=" + photo_url + ",photo_thumb_url=" + photo_thumb_url);
    	
		// Session message 1061 updates profile fields, and its reply reaches handler as 1062; only
		// PP and TP are set here, so this request leaves out the id-search flag.
		SesData profile = new SesData(1061);
		profile.putBodyVal("PP", photo_url);
		profile.putBodyVal("TP", photo_thumb_url);
		profile.setHandler(handler);
		SesManager.send(profile);	
    }
    
    /**
     * 서버에 아이디 검색 설정값 저장
     */
    public void saveIdSearch()
    {
    	// Same message type, carrying only SF, which is "Y" or "N" from the checkbox.
    	SesData profile = new SesData(1061);
		profile.putBodyVal("SF", id_search.isChecked() ? "Y" : "N");
		profile.setHandler(handler);
		SesManager.send(profile);
    }
    
    // 아이디 검색 설정 변경
    CompoundButton.OnCheckedChangeListener idsearch_listener = new CompoundButton.OnCheckedChangeListener() {
        
    	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Also fires when profile_load_handler sets the checkbox from the stored value and
			// that value differs from the current state, because the listener is attached in
			// onCreate before that handler runs.
			saveIdSearch();
		}
    };
    
    View.OnClickListener id_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses request code 2, so an OK result reloads the whole profile.
            Intent intent = new Intent(Profile.this, ConfigFdrId.class);
            startActivityForResult(intent, 2);
        }
    };
    
    
    
    // 서버 데이터 처리 
    Handler handler = new Handler(){
    	
        public void handleMessage(Message msg) {
        	log(".handleMessage : MESSAGE=" + msg);
        	
        	// The popup is dismissed on every reply, whatever its what code.
        	dismissProgressPopup();
        	SesData result = (SesData)msg.obj;
        	
			switch(msg.what) {
				// 프로필 수정
				case 1062:
					// On success all three values are written locally, so a reply to either
					// savePhoto or saveIdSearch stores the current URLs and the checkbox state
					// together.
					if ( result.getRT() == 0) {
						SQLiteDatabase wDb = getWritableDatabase();
						FdrConfig.setValue(wDb, FdrConfig.ConfigKey.Photo, photo_url);
						FdrConfig.setValue(wDb, FdrConfig.ConfigKey.PhotoThumb, photo_thumb_url);
						FdrConfig.setValue(wDb, FdrConfig.ConfigKey.FdrIdSearch, id_search.isChecked() ? "Y" : "N");
					}else if ( result.getRT() == Errors.SES_TIMEOUT) {
						FdrUtil.toastTimeout(actContext);
					}
					else {
						log("PROFILE : SAVE FAIL " + result,null);
						toast(FdrUtil.getString(R.string.MSG_PROFILE_UPDATE_FAILED));
					}					
					break;
					
				// 포인트 조회
				case 1202:
					// Reply to loadFPoints; a negative PT hides the points row, and the value is
					// shown without grouping, e.g. 12345 as "12345" followed by the unit.
					if(result.has("PT")){
						int point_value = result.getBodyInt("PT");						
						if (point_value > -1) {
							pointsLayout.setVisibility(View.VISIBLE);
							points.setText(Integer.toString(point_value) +" "+ FdrUtil.getString(R.string.SETTINGS_PROFILE_FPOINT_UNIT));
						}
						else {
							pointsLayout.setVisibility(View.GONE);
						}
					}

					break;
			}
        }

    };

    
    // 프로필 갱신
    Runnable profile_load_run = new Runnable() {
		@Override
		public void run() {
			
			log(".profile_load_run");
			// The point lookup goes out first, and its reply reaches handler as 1202, apart from
			// the values read below.
			FdrManager.loadFPoints(handler);
			
			Bundle bundle = new Bundle();
			Message message = new Message();
			
			try {
				SQLiteDatabase rDb = getReadableDatabase();
				photo_url = FdrConfig.getValue(rDb, FdrConfig.ConfigKey.Photo);
				photo_thumb_url = FdrConfig.getValue(rDb, FdrConfig.ConfigKey.PhotoThumb);
				String fname = null;
				
				// An empty thumbnail URL means there is no photo; "thumb" then stays out of the
				// bundle and the handler shows the default image.
				if (photo_thumb_url.equals("") == false) {
					// 프로필 사진이 있는 경우 cache된 파일이 존재하는 지 검사하기 위한 조회 후 서버에서 다운로드 로직 수행
					fname = photo_thumb_url.substring(photo_thumb_url.lastIndexOf("/") + 1);
					File file = new File(getCacheDir().getAbsolutePath(), fname);
					if (file.exists() == false) {
						// Both streams are closed however the copy ends.
						try (InputStream is = new URL(photo_thumb_url).openStream();
								OutputStream os = new FileOutputStream(file)) {
							// Copies byte by byte until read returns -1.
							for (;;) {
								int b = is.read();
								if (b == -1)
									break;

								os.write(b);
							}
							os.flush();
						}
					}
					bundle.putString("thumb", fname);
				}

				String name_value = FdrConfig.getValue(rDb, FdrConfig.ConfigKey.Nickname);
				String today_value = FdrConfig.getValue(rDb, FdrConfig.ConfigKey.Condition);
				String id_search_value = FdrConfig.getValue(rDb, FdrConfig.ConfigKey.FdrIdSearch);
				String fdr_id_value = FdrConfig.getValue(rDb, FdrConfig.ConfigKey.FdrId);

				bundle.putString("name", name_value);
				bundle.putString("today", today_value);
				bundle.putString("id_search", id_search_value);
				bundle.putString("fdr_id", fdr_id_value);

				message.setData(bundle);
				// profile_load_handler was created on the main thread, so the views are filled
				// there.
				profile_load_handler.sendMessage(message);
				
				// With the default locale's grouping, 12345 shows as "12,345"; when
				// FdrApplication.points is below 0, nothing is changed here and the row stays as
				// the layout or the 1202 reply left it.
				DecimalFormat df = new DecimalFormat();
				if ( FdrApplication.points > -1) {
					// Views change on the main thread only.
					final String points_value = df.format(FdrApplication.points) +" "+ FdrUtil.getString(R.string.SETTINGS_PROFILE_FPOINT_UNIT);
					runOnUiThread(new Runnable() {
						public void run() {
							pointsLayout.setVisibility(View.VISIBLE);
							points.setText(points_value);
						}
					});
				}

			}
			catch (Exception ex) {
				log(ex.toString());
			}
			finally {
				// Dismisses the popup even when reading or downloading failed; no message is sent
				// in that case, so the views keep what they had.
				dismissProgressPopup();
			}
		}
	};
	
	/**
	 * 프로필 정보 세팅(전화번호, 이름, 오늘 한마디, FdrId, 아이디 검색 설정값)
	 */
	Handler profile_load_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String thumb = bundle.getString("thumb");
			String name_value = bundle.getString("name");
			String today_value = bundle.getString("today");
			
			// 아이디 검색 설정
			String id_search_value = bundle.getString("id_search");
			String fdr_id_value = bundle.getString("fdr_id");
			
			// thumb names a file in the cache directory, written by the load thread or by
			// photo_save_run.
			if (thumb != null)
				photo.setImageBitmap(img_helper.getThumb(new File(getCacheDir().getAbsolutePath(), thumb), 66.0));
			else
				photo.setImageBitmap(ImageHelper2.getDefaultThumb(66.0));
			
			try{
				// The phone number comes from FdrManager.vars, not from the bundle; formatting
				// errors are only logged.
				phone.setText(PhoneNumberUtils.formatNumber(FdrManager.vars.phoneNumber));	
			}
			catch(Exception e)
			{
				FdrUtil.log(e);
			}
			
			
			name.setText(name_value);
			today.setText(today_value);
			
			// FdrId가 있는 경우 id 세팅, 버튼 제거
			// FdrId가 없는 경우 버튼 표시
			if (FdrUtil.isNullOrEmpty(fdr_id_value) == false) {
				id.setVisibility(View.VISIBLE);
				id.setText(fdr_id_value);
				id_regist.setVisibility(View.GONE);
			} else {
				id_regist.setVisibility(View.VISIBLE);
			}
			id_search.setChecked(id_search_value.equals("Y"));
		}
	};
	
	/**
	 * The name and status-line editors both use request code 2, so saving either one reloads the
	 * profile on return.
	 */
	public void LayoutOnClick(View v) {
		Intent intent;
		switch(v.getId()){
			// 이름
			case R.id.layName:
				intent = new Intent(context, ProfileName.class);
				startActivityForResult(intent, 2);
				break;
			// 오늘 한마디
			case R.id.layToday:
				intent = new Intent(context, ProfileToday.class);
				startActivityForResult(intent, 2);
				break;
		}
	}
	
	/**
	 * Created on the main thread, so savePhoto runs there after the upload worker finishes.
	 */
	Handler photo_save_handler = new Handler() {
		public void handleMessage(Message msg) {
			savePhoto();
		}
	};
	
	/**
	 * 사진 선택 결과를 서버에 저장
	 */
	Runnable photo_save_run = new Runnable() {
		public void run() {
			try
			{
				// The body is multipart/form-data with the parts TYPE=PROFILE, USERID, USERPASS
				// and the image bytes as FILE named profile.png; each part opens with two hyphens
				// plus the boundary, and the body closes with the boundary between two pairs of
				// hyphens.
				if ( imageUri!= null )
				{
					String boundary = "***232404jkg4220957934FW**";
					String lineEnd = "\r\n";
					String twoHyphens = "--";
					try {
						String request_url = "https://img.photohost.example/upload.php";
						URL url = new URL(request_url);
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						conn.setRequestMethod("POST");
						// Only the connect step is limited, to 3000 ms; no read timeout is set.
						conn.setConnectTimeout(3000);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.setRequestProperty("Connection", "Keep-Alive");
						conn.setRequestProperty("Content-Type","multipart/form-data;boundary=" + boundary);

						InputStream inStream = getContentResolver().openInputStream(imageUri);
						if (inStream != null) {
							DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
							if (outStream != null) {
								outStream.writeBytes(twoHyphens + boundary + lineEnd);
								outStream.writeBytes("Content-Disposition: form-data; name=\"TYPE\"" + lineEnd + lineEnd);
								outStream.writeBytes("PROFILE" + lineEnd);

								outStream.writeBytes(twoHyphens + boundary + lineEnd);
								outStream.writeBytes("Content-Disposition: form-data; name=\"USERID\"" + lineEnd + lineEnd);
								outStream.writeBytes(userId + lineEnd);

								outStream.writeBytes(twoHyphens + boundary + lineEnd);
								outStream.writeBytes("Content-Disposition: form-data; name=\"USERPASS\"" + lineEnd + lineEnd);
								outStream.writeBytes(userPass + lineEnd);

								outStream.writeBytes(twoHyphens + boundary + lineEnd);
								outStream.writeBytes("Content-Disposition: form-data; name=\"FILE\"; filename=\"profile." + PROFILE_PHOTO_EXTENSION + "\"" + lineEnd);
								outStream.writeBytes("Content-Type: " + MimeTypeMap.getSingleton().getMimeTypeFromExtension(PROFILE_PHOTO_EXTENSION) + lineEnd);
								outStream.writeBytes(lineEnd);
								byte[] buf = new byte[1024];
								int len;
								// Copies the image in chunks of 1024 bytes.
								while ((len = inStream.read(buf)) > 0) {
									outStream.write(buf, 0, len);
								}
								outStream.writeBytes(lineEnd);
								outStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
								outStream.flush();
								outStream.close();

								// getResponseCode sends the request and waits for the status; a
								// status other than 200 is only logged, and the URLs stay
								// unchanged.
								int rescode = conn.getResponseCode();
								if ( rescode == HttpURLConnection.HTTP_OK) {
									BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
									StringBuilder sbuilder = new StringBuilder();
									String strLine;
									while ((strLine = reader.readLine()) != null) {
										sbuilder.append(strLine);
									}
									reader.close();

									JSONObject jobj = new JSONObject(sbuilder.toString());
									// RESULT 0 means the upload was accepted; PATH and THUMB
									// become the URLs that savePhoto sends.
									if (jobj.getInt("RESULT") == 0) {
										String path = jobj.getString("PATH");
										String thumb = jobj.getString("THUMB");

										log(" : jobj=" + jobj);

										photo_url = path;
										photo_thumb_url = thumb;

										// 업로드한 사진을 섬네일 cache 파일로 복사
										File file = new File(getCacheDir().getAbsolutePath(), photo_thumb_url.substring(photo_thumb_url.lastIndexOf("/") + 1));
										FileOutputStream os = new FileOutputStream(file);

										FileChannel source = ((FileInputStream)getContentResolver().openInputStream(imageUri)).getChannel();
										FileChannel dest = os.getChannel();
										dest.transferFrom(source, 0, source.size());
									} else {
										log(" : PHOTO SAVE RESULT " + sbuilder.toString());
									}
								} else {
									log("Response Error while uploading a photo");
								}
							}

							inStream.close();
						}
					} catch(Exception e) {
						log(" : PHOTO UPLOAD ERROR " + e);
						// Rethrown so that the outer catch logs it and shows it as a toast.
						throw new Exception(e);
					}
				}
			} catch(Exception ex) {
				log(": PHOTO UPLOAD ERROR " + ex);
				toast(ex.toString());
			} finally {
				// Runs on every outcome, so savePhoto always follows and sends either the new URLs
				// or the ones held before.
				photo_save_handler.sendEmptyMessage(1);
			}
		}
	};
}
