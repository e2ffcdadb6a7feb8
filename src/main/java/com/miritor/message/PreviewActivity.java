/*
 * Starts a camera, gallery or voice-recorder activity chosen by the MENU_ID extra, and previews
 * what it returns before passing it back to its own caller. onActivityResult ends the screen at
 * once for any result other than RESULT_OK; otherwise it sets the preview layout, keeps a copy of
 * the returned intent and its code, and shows an image, a video or a voice clip depending on the
 * request code. mOnClick then returns that stored intent, with the stored code for btnOk or with
 * RESULT_CANCELED for btnCancel.
 */
package com.miritor.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ReqCodes;

public class PreviewActivity extends AFdrActivity {
	LinearLayout layPreview;
	ImageView imgPhoto;
	VideoView vvVideo;
	
	Bitmap mBm;
	
	Uri mUri;
	/**
	 * Result code and intent kept from onActivityResult for mOnClick; they stay 0 and null until a
	 * RESULT_OK arrives.
	 */
	int mResultCode;
	Intent mIntentForResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FdrUtil.log("PreviewActivity.create()");
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// -1 or any id not listed in attachContent starts nothing. A recreated screen starts nothing
		// again: the result of the first start comes to it.
		int menuId = intent.getIntExtra(Extras.MENU_ID, -1);
		if (savedInstanceState == null) attachContent(menuId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		FdrUtil.log("PreviewActivity.onActivityResult: " + "requestCode=" + requestCode + ", resultCode=" + FdrUtil.resultToString(resultCode));
		// A cancel or failure goes straight back to the caller with that code and an empty intent,
		// and no preview layout is set.
		if(resultCode != Activity.RESULT_OK) {
			setResult(resultCode, new Intent());
			finish();
		} else {
			// The content view is set only here, so the preview views exist only after a
			// RESULT_OK.
			setContentView(R.layout.preview);
			setTopTitleText("첨부 확인");
			
			layPreview = (LinearLayout) findViewById(R.id.layPreview);
			imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
			vvVideo = (VideoView) findViewById(R.id.vvVideo);
			
			
			Intent returnIntent;
			if(data!=null) {
				returnIntent = new Intent(data);
			} else {
				returnIntent = new Intent();
			}
			
			mResultCode = resultCode;
			mIntentForResult = returnIntent;
			Uri imageUri = null;
			Uri videoUri = null;
			Uri voiceUri = null;
			Bitmap bm = null;
			
			switch(requestCode) {
			// These codes match the request codes sent by the attach methods below. A capture
			// without an output uri returns a small bitmap in the "data" extra. returnIntent is empty
			// when no intent came back.
			case ReqCodes.CAMERA_IMAGE:
				bm = (Bitmap)returnIntent.getParcelableExtra("data");
				FdrUtil.log("CAMERA_IMAGE: imageBm="+bm);
				break;
			case ReqCodes.CAMERA_VIDEO:
				videoUri = returnIntent.getData();
				FdrUtil.log("CAMERA_VIDEO: uri="+videoUri);
				break;
			case ReqCodes.GALLERY_IMAGE:
				imageUri = returnIntent.getData();
				FdrUtil.log("GALLERY_IMAGE: imageUri="+imageUri);
				break;
			case ReqCodes.GALLERY_VIDEO:
				videoUri = returnIntent.getData();
				FdrUtil.log("GALLERY_VIDEO: videoUri="+videoUri);
				break;
			case ReqCodes.VOICE:
				voiceUri = returnIntent.getData();
				FdrUtil.log("VOICE: uri="+voiceUri);
				break;
			}
			
			// A gallery uri wins over a camera bitmap, though each request code sets at most one
			// of them.
			if(imageUri!=null) {				// Gallery Image
				FdrUtil.switchVisibility(imgPhoto, true);
				imgPhoto.setImageURI(imageUri);
			} else if(bm!=null) {		// Camera Image
				FdrUtil.switchVisibility(imgPhoto, true);
				imgPhoto.setImageBitmap(bm);
			}
			
			if(videoUri!=null) {
				FdrUtil.switchVisibility(vvVideo, true);
				vvVideo.setVideoURI(videoUri);
				
				final MediaController mc = new MediaController(this);
				mc.setAnchorView(layPreview);
				vvVideo.setMediaController(mc);
				
		        // The controller is shown after 1500 ms with a zero timeout, so it stays up until
		        // hidden.
		        vvVideo.postDelayed(new Runnable() {
		            public void run() {
		    	        if(mc!=null) {
		    	        	mc.show(0);
		    	        }
		            }
		        }, 1500);
			} 
			
			// A voice clip reuses the VideoView, shrunk to 100x100 with an icon background, and
			// its controller appears after 100 ms.
			if(voiceUri!=null) {
				FdrUtil.switchVisibility(vvVideo, true);
				vvVideo.setVideoURI(voiceUri);
				
				vvVideo.setBackgroundResource(R.drawable.icon_vms);
				ViewGroup.LayoutParams params = vvVideo.getLayoutParams();
				params.width = 100;
				params.height = 100;
				
				final MediaController mc = new MediaController(this);
				mc.setAnchorView(layPreview);
				vvVideo.setMediaController(mc);
				
		        vvVideo.postDelayed(new Runnable() {
		            public void run() {
		    	        	mc.show(0);
		            }
		        }, 100);
			}
		}
	}

	public void mOnClick(View v) {
		switch(v.getId()) {
		case R.id.btnOk:
			// btnOk returns what the started activity returned; btnCancel keeps the same intent
			// but reports RESULT_CANCELED.
			setResult(mResultCode, mIntentForResult);
			finish();
			break;
		case R.id.btnCancel:
			setResult(Activity.RESULT_CANCELED, mIntentForResult);
			finish();
			break;
		}
	}
	
	
	private void attachContent(int menuId) {
		// 11 and 12 capture a photo or a video, 21 and 22 pick an image or a video from the
		// gallery, and 31 records voice.
		switch(menuId) {
		case 11:
			attachFromCamera(false);
			break;
		case 12:
			attachFromCamera(true);
			break;
		case 21:
			attachFromGallery(false);
			break;
		case 22:
			attachFromGallery(true);
			break;
		case 31:
			attachVoice();
			break;
		}
	}
	
	private void attachFromCamera(final boolean forVideo) {
		String action;
		int requestCode;
		 
		// Each action is paired with its own request code so onActivityResult can tell which kind
		// of result came back.
		if(forVideo) {
			action = MediaStore.ACTION_VIDEO_CAPTURE;
			requestCode = ReqCodes.CAMERA_VIDEO;
		} else {
			action = MediaStore.ACTION_IMAGE_CAPTURE;
			requestCode = ReqCodes.CAMERA_IMAGE;
		}

		Intent intent = new Intent();
		intent.setAction(action);
		startActivityForResult(intent, requestCode);
	}
	
	private void attachFromGallery(final boolean forVideo) {
		String type;
		int requestCode;
		
		if(forVideo) {
			type = "video/*";
			requestCode = ReqCodes.GALLERY_VIDEO;
		} else {
			type = "image/*";
			requestCode = ReqCodes.GALLERY_IMAGE;

		}
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intent.setType(type);
		startActivityForResult(intent, requestCode);
	}
	
	private void attachVoice() {
		Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
		// The result comes back under ReqCodes.VOICE, whose data uri is then played as a voice
		// clip.
		startActivityForResult(intent, ReqCodes.VOICE);
	}
}
