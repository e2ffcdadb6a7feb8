/*
 * Shows one message attachment whose path and type come from the launching intent, and lets the
 * user save a copy. Type "P" decodes the file into an ImageView, fits and centers it with a
 * Matrix, and onTouch then drags or pinch-zooms that matrix. Types "V" and "I" hand the file to a
 * MediaPlayer drawn on the msgVideo surface: surfaceCreated prepares and starts it,
 * surfaceDestroyed stops it, onDestroy releases it, and the MediaController drives it through this
 * activity's MediaPlayerControl methods. saveImage copies the file out and starts a media scan
 * whose end, seen by receiver, closes the popup and leaves; any load or playback failure goes to
 * onError.
 */
package com.miritor.message;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ses.AttachManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class MessageAttach extends AFdrActivity implements SurfaceHolder.Callback, MediaController.MediaPlayerControl, View.OnTouchListener {
	Bitmap bitmap;
	MediaPlayer mp;
	ImageView photo;
	VideoView video;
	SurfaceView surface;
	SurfaceHolder sHolder;
	MediaController mc;
	Button btnSave;
	Button btnCancel;
	Display display;
	/**
	 * Path of the shown attachment; onCreate may replace it with the path returned by
	 * cacheMsgFile, and onError, saveImage and the dialog listener all use that final value.
	 */
	String msgAttach = "";
	AlertDialog.Builder builder = null;
	AlertDialog saveDialog = null;
	TextView title;
	LinearLayout buttons;
	
    /**
     * matrix is what the ImageView draws with; savedMatrix is its snapshot at the start of a drag
     * or pinch, so each move rebuilds from the snapshot instead of compounding on the previous
     * move.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();


    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Current gesture state, set on a finger going down and cleared to NONE when any finger lifts.
     */
    int mode = NONE;

    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger spacing at pinch start; the zoom factor is the current spacing divided by this.
     */
    float oldDist = 1f;

    boolean firstTouched = true;
    
    /**
     * Ends in a slash, so saveImage appends the file name directly.
     */
    String destPath = Environment.getExternalStorageDirectory() + "/Miritor/";
    
    View.OnLongClickListener longClickToSave = new View.OnLongClickListener(){
		public boolean onLongClick(View v) {
	    	if ( saveDialog != null) saveDialog.show();
	    	else saveDialog = builder.show();
			return true;
		}
    };
    
    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	saveDialog.dismiss();
            // Saves only when msgAttach holds a path; with an empty or null path the dialog just
            // closes.
            if ( !FdrUtil.isNullOrEmpty(msgAttach) ) saveImage(msgAttach);
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.message_attach);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        builder = new AlertDialog.Builder(this);
        
        Intent i = getIntent();
        msgAttach = i.getStringExtra(Extras.MSG_ATTACH);
        String msgType = i.getStringExtra(Extras.MSG_TYPE);
        String msgTitle = i.getStringExtra(Extras.MSG_TITLE);
        log(".onCreate : msgAttach="+msgAttach);
        
        // When the attachment extra is missing or empty, nothing is loaded and no button gets a
        // listener; the screen stays up with the bare layout.
        if ( !FdrUtil.isNullOrEmpty(msgAttach) ) {
            photo   = (ImageView) this.findViewById(R.id.msgPhoto);
            video   = (VideoView) this.findViewById(R.id.msgVideo);
            // The same msgVideo view is kept both as a VideoView and as a SurfaceView; playback
            // uses only its surface holder through mp.
            surface = (SurfaceView) findViewById(R.id.msgVideo);
            btnSave = (Button) findViewById(R.id.btnSave);
    		btnCancel = (Button) findViewById(R.id.btnCancel);
    		buttons = (LinearLayout) findViewById(R.id.layButtons);
            title   = (TextView)  this.findViewById(R.id.msgTitle);
            
            // A one-item list with no item checked (-1); choosing the item runs dialogListener.
            builder.setSingleChoiceItems(FdrUtil.formatQueryArg("이미지 저장"), -1, dialogListener);
            
            
            // A path outside FdrManager.cacheRootDir is swapped for the path cacheMsgFile returns,
            // so decoding, playback, deletion in onError and saving all act on that path.
            if ( msgAttach.indexOf(FdrManager.cacheRootDir)<0 ) {
                msgAttach = AttachManager.getInstance().cacheMsgFile(msgAttach);
            }
            
            try {
                // A null type throws NullPointerException here, which the catch below turns into
                // onError.
                if ( msgType.equals("P") ) {
                	DisplayMetrics dm = new DisplayMetrics();
            		display.getMetrics(dm);
            		
                    // decodeFile returns null for an unreadable file, and the getWidth call below
                    // then throws into the catch, so a bad image ends in onError.
                    bitmap = BitmapFactory.decodeFile(msgAttach);
                    int nWidth = display.getWidth();
                    int nHeight = display.getHeight();

                    
                    // Room is taken off the height so fitting and centering use only what is left:
                    // 72 for the button row, shown for paths under "/msg/", and 38 more when there
                    // is a title.
                    if ( msgAttach.indexOf("/msg/")>-1 ) {
                    	buttons.setVisibility(View.VISIBLE);
                    	nHeight = nHeight - 72;
                    }
                    
                    if ( !FdrUtil.isNullOrEmpty(msgTitle) ) {
                    	title.setText(msgTitle);
                    	
                    	title.setVisibility(View.VISIBLE);
                    	nHeight = nHeight - 38;
                        title.bringToFront();
                    }
                    
                    photo.setImageBitmap(bitmap);

                    photo.setOnTouchListener(this); 
                    
                    float fWidth = (float)bitmap.getWidth();
                    float fHeight = (float)bitmap.getHeight();
                    log(": nWidth="+nWidth+",nHeight="+nHeight+",fWidth="+fWidth+",fHeight="+fHeight);
                    
                    if ( fWidth > 0 && nWidth > 0 && fHeight > 0 && nHeight > 0 && fWidth > nWidth || fHeight > nHeight ) {
                        // Worked: area 480x800, image 960x1200. 480/960=0.5 is not above
                        // 800/1200≈0.667, so width limits: scale 0.5 gives 480x600 and the y shift
                        // is (800-600)/2=100. When the width ratio is larger, height limits and
                        // the image is centered horizontally instead.
                        if ( ((float) nWidth / fWidth) > (((float) nHeight) / fHeight) ) {
                            matrix.postScale(((float) nHeight / fHeight), ((float) nHeight / fHeight));
                            matrix.postTranslate(((float) nWidth - (((float) nHeight * fWidth) / fHeight)) / 2, 0);
                        } else {
                            matrix.postScale(((float) nWidth / fWidth), ((float) nWidth / fWidth));
                            matrix.postTranslate(0, ((float) nHeight - (((float) nWidth * fHeight) / fWidth)) / 2);
                        }
                    } else {
                        // Drawn at natural size and centered: a 200x100 image in a 480x728 area
                        // shifts by (140, 314).
                        matrix.postScale(1f, 1f);
                        matrix.postTranslate(((float) nWidth - fWidth) / 2, ((float) nHeight - fHeight) / 2);
                    }
                    
                    photo.setImageMatrix(matrix);
                	photo.setVisibility(View.VISIBLE);
                    
                }
                
                // Both types play the file through mp; "V" also picks the screen orientation from
                // a frame, while "I" shows the imgVideo view.
                if ( msgType.equals("V") || msgType.equals("I") ) {
                    File f = new File(msgAttach);
                    if ( !f.exists() ) throw new Exception("File doesn't exist.");
                    
                    surface.setVisibility(View.VISIBLE);
                    mc = new MediaController(this);
                    mp = new MediaPlayer();
                    
                    // One descriptor feeds both mp and the retriever, and the stream is closed
                    // only after both have taken it.
                    FileInputStream fis = new FileInputStream(f);
                    mp.setDataSource(fis.getFD());
                    if ( msgType.equals("V") ) {
                        try {
                        	MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            mmr.setDataSource(fis.getFD());
                            Bitmap bitmap = mmr.getFrameAtTime();
                            
                            // A taller-than-wide frame locks portrait, anything else landscape; a
                            // failed or null frame lands in the catch and also gives landscape.
                            // This local bitmap shadows the field and is recycled at once.
                            if ( bitmap.getHeight() > bitmap.getWidth() ) {
                            	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            bitmap.recycle();
                        } catch(Exception e) {
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    } else {
                    	findViewById(R.id.imgVideo).setVisibility(View.VISIBLE);
                    }
                	fis.close();
                    
                	// Playback waits for surfaceCreated, since setDisplay needs the holder's
                	// surface to exist.
                	sHolder = surface.getHolder();
                    sHolder.addCallback(this);
                    sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    
                    // The controller calls back into this activity's MediaPlayerControl methods,
                    // which forward to mp.
                    mc.setMediaPlayer(this);
                    mc.setAnchorView(surface);
                }
            } catch(Exception e) {
                log(".onCreate : "+e.toString());
                onError();
            }
            
    		btnCancel.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				surface.destroyDrawingCache();
    				
    				onBackPressed();
    			}
    		});
    		
    		btnSave.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				saveImage(msgAttach);
    			}
    		});
        }
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the decoded photo's pixels; bitmap stays null for the video types.
        if ( bitmap != null ) bitmap.recycle();
        // The surface may go after this, so surfaceDestroyed finds no player to stop.
        if ( mp != null ) mp.release();
        mp = null;
    }
    
    /**
     * Deletes the file at msgAttach, which may be the cached copy, only when it is an existing
     * regular file, then closes the screen; with an empty path it neither deletes nor finishes.
     */
    private void onError() {
        log(".onError");
        if ( !FdrUtil.isNullOrEmpty(msgAttach) ) {
            File f = new File(msgAttach);
            if ( f.exists() && f.isFile() ) f.delete();
            this.finish();
        }
    }
    
    /**
     * Copies the file into destPath under its last path segment, overwriting any file with the
     * same name. The progress popup is closed here only on failure. On success the receiver closes
     * it when the media scan finishes.
     */
    protected void saveImage(String filePath) {
    	showProgressPopup();
    	
		File dir = new File(destPath);
		try {
			if (!dir.exists()) dir.mkdirs();
			
			FileInputStream inputStream = new FileInputStream(new File(filePath));
			// The saved name is the last path segment: "/a/msg/p1.jpg" gives "p1.jpg".
			List<String> folderNames = Uri.parse(filePath).getPathSegments();
			String fn = folderNames.get(folderNames.size()-1);
			
			File destFile = new File(destPath + fn);
			FileOutputStream fos = new FileOutputStream(destFile);

			int offset = 0;
			// Copies in 1024-byte chunks, writing only the count read, until read returns -1 at
			// end of file.
			do {
				byte[] buffer = new byte[1024];
				offset = inputStream.read(buffer);
				if (offset == -1) break;
				fos.write(buffer, 0, offset);
			} while (true);

			fos.close();
			inputStream.close();
			
			// Besides the file copy, MediaStore gets its own image entry; the scan started with
			// receiver then decides when the popup closes.
			MediaStore.Images.Media.insertImage(getContentResolver(), destPath + fn, null, null);
			FdrUtil.scanImages(this, this.receiver);
			
		} catch (Exception e) {
			log(".saveImage : "+e.toString());
			toast(FdrUtil.getString(R.string.MESSAGES_MSG_PHOTO_SAVE_FAILED));
			
			dismissProgressPopup();
		}
	}
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        log(".surfaceCreated");
        
        // Both exist only for types "V" and "I", and mp is null after onDestroy, so photos and
        // destroyed screens skip playback.
        if ( mp != null && mc != null ) {
            try {
                mp.setDisplay(sHolder);
                mp.prepare();
                mp.start();
                
                mc.show();
                mc.performClick();
            } catch(Exception e) {
                // A prepare or start failure shows the exception text, then onError deletes the
                // file and leaves.
                toast(e.toString());
                onError();
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        log(".surfaceDestroyed");
        // Stopped, not released: when the surface comes back, surfaceCreated prepares and starts
        // it again, and the controller can still ask it for its position meanwhile.
        if ( mp != null ) mp.stop();
        setOrientation();
    }

/*******************************************************************************
* Mediacontroller
******************************************************************************/

    public boolean canPause() {
        // The controller always offers pause and both seek directions.
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getBufferPercentage() {
        // No buffering progress is reported.
        return 0;
    }

    public int getCurrentPosition() {
        // These calls forward straight to mp, which is set only for types "V" and "I".
        return mp.getCurrentPosition();
    }

    public int getDuration() {
        return mp.getDuration();
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public void pause() {
        mp.pause();
    }

    public void seekTo(int pos) {
        mp.seekTo(pos);
    }

    public void start() {
        mp.start();
    }

    public int getAudioSessionId() {
        return mp.getAudioSessionId();
    }

/*******************************************************************************
* OnTouchEvent
******************************************************************************/
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity brings up the controller when there is one;
        // returning false leaves the event unconsumed.
        if ( mc != null ) mc.show();
        return false;
    }
    
   public boolean onTouch(View v, MotionEvent event) {
       // The cast holds because onTouch is registered only on the photo ImageView.
       ImageView view = (ImageView) v;

       // Handle touch events here...

       switch (event.getAction() & MotionEvent.ACTION_MASK) {
       case MotionEvent.ACTION_DOWN:
          // Snapshot and anchor point for a one-finger drag.
          savedMatrix.set(matrix);
          start.set(event.getX(), event.getY());
          mode = DRAG;
          break;
       case MotionEvent.ACTION_POINTER_DOWN:
          oldDist = spacing(event);
          // A second finger less than 5 pixels from the first is ignored, which keeps the later
          // division by oldDist away from near-zero values.
          if (oldDist > 5f) {
             savedMatrix.set(matrix);
             midPoint(mid, event);
             mode = ZOOM;
          }
          break;
       case MotionEvent.ACTION_UP:
       // Lifting any finger ends the gesture; a finger left on the screen moves nothing until a
       // fresh down.
       case MotionEvent.ACTION_POINTER_UP:
          mode = NONE;
          break;
       case MotionEvent.ACTION_MOVE:
          if (mode == DRAG) {
             // The offset is the total since the down: down at (100,100) and now at (130,90) gives
             // a shift of (30,-10) from the snapshot.
             matrix.set(savedMatrix);
             matrix.postTranslate(event.getX() - start.x, event.getY()
                   - start.y); // create the transformation in the matrix of
                               // points
          } else if (mode == ZOOM) {
             // pinch zooming
             float newDist = spacing(event);
             if (newDist > 5f) {
                matrix.set(savedMatrix);
                // Worked: fingers 100 apart at pinch start and 150 apart now give scale 1.5 about
                // the midpoint saved at pinch start.
                float scale = newDist / oldDist;
                matrix.postScale(scale, scale, mid.x, mid.y);
             }
          }
          break;
       }

       firstTouched = false;
       
       // Perform the transformation
       view.setImageMatrix(matrix);

       // Returning true for ACTION_DOWN is what keeps the later move and up events of the gesture
       // coming here.
       return true; // indicate event was handled
    } 

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
       // Only pointers 0 and 1 count; fingers at (0,0) and (30,40) are 50 apart.
       float x = event.getX(0) - event.getX(1);
       float y = event.getY(0) - event.getY(1);
       return FloatMath.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
       // Fingers at (0,0) and (30,40) give midpoint (15,20).
       float x = event.getX(0) + event.getX(1);
       float y = event.getY(0) + event.getY(1);
       point.set(x / 2, y / 2);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The start broadcast is ignored; on finish the popup closes, a message naming
			// destPath shows, and the screen goes back.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				dismissProgressPopup();
				toast(FdrUtil.getString(R.string.MESSAGES_MSG_ATTACH_SAVE, destPath));
				
				onBackPressed();
			}
		}
	};
}
