/*
 * Records a voice clip of up to 40 seconds from the microphone into an .m4a file in a folder on
 * external storage, lets the user play it back with a seek bar, and on send returns the file's
 * path as the activity result. A state field moves from NONE to RECORDING on the first press of
 * the record button, to STOP when recording ends, and then toggles between PLAYING and STOP on
 * later presses. Starting recording or playback constructs small AsyncTasks that each clear a
 * shared volatile flag, then sets the flag so each task's wait ends and its UI-thread callback
 * starts the recorder, player or chronometer. A Handler re-posts itself every 100 ms to drive the
 * progress bar from the chronometer's elapsed time. Cancel, back or an error mark the clip as
 * cancelled, and onDestroy then releases the media objects and deletes the file.
 */
package com.miritor.message;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrConst;
import com.miritor.cmn.FdrUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Also acts as the MediaPlayerControl for the controller, forwarding each call to the one
 * MediaPlayer the activity creates.
 */
public class FdrRecorder extends AFdrActivity implements MediaController.MediaPlayerControl {

    /**
     * Media controller that ignores hide requests until the back key has gone down, then hides,
     * marks the clip cancelled and finishes the activity, so back discards the recording.
     */
    public class AudioController extends MediaController {
        public AudioController(Context context) {
            super(context);
        }

        private boolean backPressed = false;

        @Override
        public void hide() {
            log(".AudioController.hide");
            // Without a back press hide() does nothing, so the controller stays shown.
            if (backPressed) {
                super.hide();
                blnCancel = true;
                finish();
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            log("AudioController.dispatchKeyEvent");
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    backPressed = true;
            }
            // The base class still handles every key, but false reports the event as not consumed.
            super.dispatchKeyEvent(event);
            return false;
        }
    }

    /**
     * Recording limit in milliseconds, passed to setMaxDuration and used by the tick handler for
     * the countdown.
     */
    final int RECORDER_MAX_DURATION = 40000;
    /**
     * Values of recState; it changes only in the click handler, stop(), initPlayer() and the error
     * path.
     */
    final int RECORDER_NONE = 0;
    final int RECORDER_RECORDING = 1;
    final int RECORDER_STOP = 2;
    final int RECORDER_PLAYING = 3;
    /**
     * Folder for clips, created in onCreate if missing and joined with fileName for every write,
     * read and delete.
     */
    final String filePath = Environment.getExternalStorageDirectory() + "/Miritor/";

    int tickDelay = 100;
    int recState = RECORDER_NONE;
    /**
     * Empty until the first recording starts; deleteFile() does nothing while it is empty.
     */
    String fileName = "";
    /**
     * Set by cancel, back and the controller; onDestroy deletes the clip only when it is true.
     */
    boolean blnCancel = false;
    /**
     * Handshake with the start tasks: each task's constructor clears it and its background loop
     * spins until it is set, so it must be set only after every task of one start is constructed,
     * or that task never finishes. volatile makes the UI thread's write visible to the waiting
     * threads.
     */
    volatile boolean blnRun = false;

    MediaPlayer player;
    MediaRecorder recorder;
    AudioController controller;
    SurfaceView surface;

    Button btnRecord;
    Button btnSend;
    Button btnCancel;
    ProgressBar barRecord;
    SeekBar barPlay;
    TextView txtDuration;
    Chronometer chronometer;

    /**
     * Formatter for the clip length; onCreate sets it to UTC so a millisecond count prints as
     * elapsed minutes and seconds rather than a local clock time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");

    MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // maximum duration reached: stop recording as if the button was pressed
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                // The click runs the RECORDING branch, which stops and releases the recorder and
                // loads the new file into the player.
                btnRecord.performClick();
            }
        }
    };

    /**
     * Runs on the UI thread and re-posts itself only while the state still needs it, so the loop
     * ends by itself when the state changes or the limit passes; any exception ends it silently.
     */
    Handler tickListener = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log(".tickListener");
            try {
                int duration = chronometerTime();
                if (recState == RECORDER_RECORDING) {
                    // Past the limit no tick is posted; the recorder's max-duration info stops the
                    // recording instead.
                    if (duration <= RECORDER_MAX_DURATION) {
                        barRecord.setProgress(duration);
                        // The countdown is floored to whole seconds: at 12345 ms, 12345 / 1000 *
                        // 1000 is 12000, and 40000 - 12000 shows -00:28.
                        txtDuration.setText("-" + encodeDuration(RECORDER_MAX_DURATION - duration / 1000 * 1000));
                        tickListener.sendEmptyMessageDelayed(0, tickDelay);
                    }
                } else if (recState == RECORDER_PLAYING) {
                    // Playback is stopped here once the clock passes the clip length, even if the
                    // completion callback has not arrived.
                    if (duration > player.getDuration()) {
                        stop();
                    } else {
                        barRecord.setProgress(duration);
                        tickListener.sendEmptyMessageDelayed(0, tickDelay);
                    }
                }
            } catch (Exception ex) {
            }
        };
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (view.getId() == R.id.btnRecord) {
                    log(" : recState=" + recState);
                    if (recState == RECORDER_RECORDING) {
                        // The recorder is released and not rebuilt, so after the first recording
                        // the state returns to NONE only on error, and later presses just play or
                        // stop.
                        recorder.stop();
                        recorder.release();
                        // initPlayer sets STOP and loads the new file; stop() then resets the
                        // clock and shows the play icon.
                        initPlayer();
                        stop();
                        btnSend.setEnabled(true);
                        barRecord.setProgress(0);
                    } else if (recState == RECORDER_STOP) {
                        // Backdating the base by the seek bar position makes chronometerTime start
                        // from that position: with progress 5000 it reads 5000 at once.
                        chronometer.setBase(SystemClock.elapsedRealtime() - barPlay.getProgress());
                        btnRecord.setBackgroundResource(R.drawable.btn_recorder_stop);

                        recState = RECORDER_PLAYING;
                        // Both tasks are constructed before blnRun is set, since each constructor
                        // clears it; setting it then releases them to start the clock and the
                        // player.
                        new ChronometerTask().execute();
                        new PlayerTask().execute();
                        blnRun = true;
                        tickListener.sendEmptyMessageDelayed(0, tickDelay);
                    } else if (recState == RECORDER_PLAYING) {
                        stop();
                    } else {
                        recState = RECORDER_RECORDING;
                        // reset returns the recorder to its initial state so the setup below can
                        // run in the order MediaRecorder requires: source, output format, encoder,
                        // output file, then prepare.
                        recorder.reset();

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

                        // The name carries the local date and time to the second.
                        fileName = "fdr_voice_" + sdf.format(new Date()) + ".m4a";

                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        // Models listed in FdrConst.NO_RECORDER_MODELS get the default encoder
                        // with no bit rate or sampling rate; all others get AAC at 96 kbps and
                        // 22050 Hz.
                        if (Arrays.asList(FdrConst.NO_RECORDER_MODELS).contains(android.os.Build.MODEL)) {
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                        } else {
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            recorder.setAudioEncodingBitRate(96000);
                            recorder.setAudioSamplingRate(22050);
                        }
                        recorder.setMaxDuration(RECORDER_MAX_DURATION);
                        recorder.setOutputFile(filePath + fileName);
                        recorder.setOnInfoListener(infoListener);

                        // prepare runs synchronously here; start() waits for RecorderTask once
                        // blnRun is set.
                        recorder.prepare();
                        new ChronometerTask().execute();
                        new RecorderTask().execute();
                        blnRun = true;
                        tickListener.sendEmptyMessageDelayed(0, tickDelay);

                        btnRecord.setBackgroundResource(R.drawable.btn_recorder_stop);
                    }
                } else if (view.getId() == R.id.btnSend) {
                    if (recState == RECORDER_NONE)
                        return;
                    File file = new File(filePath + fileName);
                    // Only a file that exists and holds data is sent; otherwise the press is
                    // ignored and the activity stays open.
                    if (file.exists() && file.length() > 0) {
                        Intent intent = new Intent();
                        // The result is the plain file path parsed as a Uri; blnCancel stays
                        // false, so onDestroy keeps the file.
                        intent.setData(Uri.parse(filePath + fileName));

                        FdrRecorder.this.setResult(RESULT_OK, intent);
                        FdrRecorder.this.finish();
                    }
                } else if (view.getId() == R.id.btnCancel) {
                    blnCancel = true;
                    onBackPressed();
                }
            } catch (Exception ex) {
                // Any failure in setting up, starting or stopping ends here: state back to NONE,
                // recorder released, a message shown, and onBackPressed marks the clip cancelled
                // and finishes.
                log(".clickListener : " + Build.MODEL + " : " + ex);
                recState = RECORDER_NONE;
                recorder.release();
                toast(FdrUtil.getString(R.string.MESSAGES_RECORD_ERR));
                onBackPressed();
            }
        }
    };

    /**
     * At the end of the clip, returns to STOP so the next press of the record button plays again.
     */
    MediaPlayer.OnCompletionListener reachToEnd = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            log(".onCompletion");
            try {
                log(" : curr=" + player.getCurrentPosition() + ", max=" + player.getDuration());
                stop();
            } catch (Exception ex) {
            }
        }
    };

    SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            log(".surfaceCreated");
            if (player != null && controller != null) {

            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releases both media objects when the surface goes away; failures are only logged.
            log(".surfaceDestroyed");
            try {
                if (recorder != null) {
                    recorder.release();
                }
                if (player != null) {
                    player.release();
                }
            } catch (Exception ex) {
                log(".surfaceDestroyed : " + ex);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

    };

    /**
     * Creates one player, one recorder and one controller for the whole life of the activity,
     * wires the buttons and seek bar, and shows the full 40-second countdown before anything is
     * recorded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_recorder);

        player = new MediaPlayer();
        recorder = new MediaRecorder();
        controller = new AudioController(this);

        surface = (SurfaceView) this.findViewById(R.id.videoView);
        btnRecord = (Button) this.findViewById(R.id.btnRecord);
        btnSend = (Button) this.findViewById(R.id.btnSend);
        btnCancel = (Button) this.findViewById(R.id.btnCancel);
        barRecord = (ProgressBar) this.findViewById(R.id.barRecord);
        barPlay = (SeekBar) this.findViewById(R.id.barPlay);
        chronometer = (Chronometer) this.findViewById(R.id.crmRecord);
        txtDuration = (TextView) this.findViewById(R.id.txtDuration);

        btnRecord.setOnClickListener(clickListener);
        btnSend.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        player.setOnCompletionListener(reachToEnd);

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        txtDuration.setText("-" + encodeDuration(RECORDER_MAX_DURATION));

        // The folder must exist before the recorder is given an output file inside it.
        File path = new File(filePath);
        if (!path.exists()) {
            path.mkdirs();
        }

        barPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                log(".onStopTrackingTouch : getProgress=" + seekBar.getProgress()
                        + ", getCurrentPosition=" + player.getCurrentPosition()
                        + ", getDuration=" + player.getDuration()
                        + ", getMax=" + seekBar.getMax()
                );
                // The base is backdated by the position the seek goes to.
                chronometer.setBase(SystemClock.elapsedRealtime() - seekBar.getProgress());

                // The player position moves in every state; while stopped, the next play press
                // backdates the clock by this same progress.
                player.seekTo(seekBar.getProgress());
                if (recState == RECORDER_PLAYING) {
                    player.start();
                    chronometer.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback and the clock pause while the user drags; both resume on release only
                // if the state is still PLAYING. A player that is not playing is not paused: that
                // is an error for it, which would stop the next playback.
                if (player.isPlaying()) player.pause();
                chronometer.stop();
                log(".onStartTrackingTouch : getProgress=" + seekBar.getProgress()
                        + ", getCurrentPosition=" + player.getCurrentPosition()
                        + ", getDuration=" + player.getDuration()
                        + ", getMax=" + seekBar.getMax()
                );
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Volume keys adjust the music stream, which playback uses, while this activity is in
        // front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            // stop() is called only while recording, and throws when the recording has no data
            // yet; release() follows in every case.
            if (recState == RECORDER_RECORDING) {
                try {
                    recorder.stop();
                } catch (RuntimeException ex) {
                    log(".onDestroy : " + ex);
                }
            }
            recorder.release();
        }
        if (player != null) {
            // stop is called only on a playing player; release follows either way.
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        if (chronometer != null) {
            chronometer.stop();
        }
        if (blnCancel) {
            deleteFile();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Setting the flag here makes onDestroy delete the clip.
        blnCancel = true;
        this.finish();
    }

    /**
     * Milliseconds since the chronometer base: about 0 right after stop(), which resets the base
     * to now, and the playback position after the click handler backdates it.
     */
    int chronometerTime() {
        return (chronometer != null) ? (int) (SystemClock.elapsedRealtime() - chronometer.getBase()) : 0;
    }

    /**
     * Deletes only a regular file at the current path; an empty name or missing file is ignored.
     */
    public void deleteFile() {
        log(".deleteFile");
        if (!FdrUtil.isNullOrEmpty(fileName)) {
            File file = new File(filePath + fileName);
            if (file.exists() && file.isFile()) file.delete();
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Reports playback progress as a percentage of the clip length: position 3000 of 12000 gives
     * 25; a length that is not positive gives 0 instead of dividing by zero.
     */
    @Override
    public int getBufferPercentage() {
        return (player.getDuration() > 0) ? player.getCurrentPosition() * 100 / player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    /**
     * Ends recording display or playback the same way: clock stopped, state STOP, player paused if
     * playing so its position is kept, base reset to now, play icon shown. It does not touch the
     * recorder, so the click handler stops that first.
     */
    void stop() {
        chronometer.stop();
        recState = RECORDER_STOP;
        if (player.isPlaying()) player.pause();
        chronometer.setBase(SystemClock.elapsedRealtime());
        btnRecord.setBackgroundResource(R.drawable.btn_vms_play);
    }

    /**
     * Loads the recorded file into the reused player: reset gives the idle state setDataSource
     * requires, prepare reads the file synchronously, and the length sets both bar maximums and
     * the label, so 12500 ms shows 00:12. A read failure throws into the click handler's error
     * path.
     */
    void initPlayer() throws Exception {
        recState = RECORDER_STOP;
        player.reset();
        player.setDataSource(filePath + fileName);
        player.prepare();
        barPlay.setMax(player.getDuration());
        barRecord.setMax(player.getDuration());
        txtDuration.setText(sdf.format(new Date(player.getDuration())));
        log(".initPlayer : duration=" + player.getDuration());
    }

    /**
     * Waits off the UI thread for blnRun, then starts the player on the UI thread; its constructor
     * clears the flag, so it must be built before the flag is set.
     */
    class PlayerTask extends AsyncTask<Void, Void, Boolean> {
        public PlayerTask() {
            blnRun = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            while (!blnRun) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                player.start();
            }
        }
    }

    /**
     * Same handshake as PlayerTask; once released it starts the clock.
     */
    class ChronometerTask extends AsyncTask<Void, Void, Boolean> {
        public ChronometerTask() {
            blnRun = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            while (!blnRun) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Playback keeps the base the click handler backdated by the seek bar position.
                if (recState == RECORDER_RECORDING) chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
            }
        }
    }

    /**
     * Same handshake; once released it starts the recorder the click handler prepared.
     */
    class RecorderTask extends AsyncTask<Void, Void, Boolean> {
        public RecorderTask() {
            blnRun = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            while (!blnRun) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                recorder.start();
            }
        }
    }

    /**
     * Formats a millisecond count as minutes:seconds in UTC with a fresh formatter each call, so
     * 40000 gives 00:40.
     */
    String encodeDuration(long timemillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timemillis));
    }
}
