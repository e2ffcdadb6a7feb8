/*
 * Runs the screen for one SIP call. onCreate reads the callee id and flag id from the intent,
 * registers the activity with CallManager and ContactsManager, and starts in the outgoing layout.
 * The call-state callbacks then swap layout groups, fill in the contact, and start or stop tones.
 * Tones run on InCallTonePlayer threads that block until stopTone wakes them; a MediaPlayer plays
 * the busy clip and a ToneGenerator plays the end beep. While talking, a daemon Timer samples
 * packet loss every 2 s and posts to healthyHandler, which updates the network icon on the main
 * thread. onQuit and onDestroy each stop the tones and the timer.
 */
package com.miritor.call;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetix.api.SipCallSession;
import com.normetix.api.SipUri;
import com.miritor.R;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.ImageHelper2;
import com.miritor.cmn.Whats;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.friends.etc.FdrContactFriend;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers as a friends-DB listener in onCreate and unregisters in onDestroy, but
 * onFriendsDbChange has an empty body, so DB changes do not refresh the shown contact.
 */
public class InCallActivity extends AInCallActivity2
		implements ContactsManager.OnFriendsDbChangeListener
{
	/**
	 * Gap between packet-loss samples; the first sample runs at once because the timer is
	 * scheduled with zero delay.
	 */
	static final int				LOSS_TIMER_PERIOD_MSEC					= 2000;
	private static final String		THIS_FILE				= "InCallActivity";
	
	//--------Make the relative volume not too high.
	private static final int		TONE_RELATIVE_VOLUME_HIPRI				= 80;							// From 0 to 100
	private static final int		TONE_RELATIVE_VOLUME_LOPRI				= 50;							// From 0 to 100

	/**
	 * Read from the intent with a default of 0, added to CallManager.inCallFlagIds in onCreate,
	 * and passed to remove there in both onQuit and onDestroy.
	 */
	public int						inCallFlagId							= 0;

	String							callId;
	String							fdrId;
	ImageHelper						imgHelper;
	ViewGroup						layButtonIncom;
	ViewGroup						layButtonCall;
	ViewGroup						layIncomMsg;
	ViewGroup						layInCallInfo;
	ViewGroup						layConnectingInfo;
	ViewGroup						layTalkingInfo;
	ViewGroup						layInCall;
	ViewGroup						layDialpad;
	ViewGroup						layNetHealthy;
	ImageView						imgPhoto;
	ImageView						imgNetHealthy;
	TextView						txtName;
	TextView						txtNumber;
	TextView						txtConnecting;
	CheckBox						chkMute;
	CheckBox						chkKeypad;
	CheckBox						chkSpeaker;
	Chronometer						elapsedTime;
	AudioManager					audioManager;
	Dialpad							dialpad;

	/**
	 * Once any contact lookup succeeds (by fdrId at create or by call id in onUpdateRemoteName),
	 * later onUpdateRemoteName calls skip the lookup, so the first match stays on screen.
	 */
	boolean							updatedFriendUI						= false;
	/**
	 * Written on the loss timer's thread and read by healthyHandler on the main thread.
	 */
	float							mLossPercent							= 0;										// Negative on error
	/**
	 * 0 means no network icon has been set yet; otherwise it holds the last drawable so the
	 * handler can skip redundant setImageResource calls.
	 */
	int								lastDrawableId							= 0;
	Timer							mLossTimer;
	
	//--------Play ringback tone.
	private InCallTonePlayer		mRingbackTonePlayer;
	//--------Play busy tone if the remoteSide is busy on the line.
	private InCallTonePlayer		mBusyTonePlayer;
	/**
	 * Busy-clip player; it is null when nothing is playing and is cleared both by its completion
	 * listener and by stopBusyTone.
	 */
	MediaPlayer						mp;

	//--------Plays the GSM ring tone.
	private InCallTonePlayer		mGSMRingTonePlayer;

	/**
	 * Stays non-null for the 1.5 s the end beep plays, which turns repeated playEndTone calls
	 * during that time into no-ops.
	 */
	ToneGenerator					endTonePlayer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Portrait is locked for the call; onDestroy calls setOrientation after unregistering.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//--------Get information from intent.
		Intent intObj = getIntent();

		// A non-null callee id marks a temp in-call. That flag decides whether ringback starts
		// here and whether the speaker box talks to AudioManager directly or dispatches a trigger
		// event.
		fdrId = intObj.getStringExtra(Extras.CALLEE_FDR_ID);
		inCallFlagId = intObj.getIntExtra(Extras.IN_CALL_FLAG_ID, 0);

		FdrUtil.logw("InCallActivity.onCreate: fdrId=" + fdrId + ", inCallFlagId=" + inCallFlagId);

		//--- A callee fdrId marks a temp in-call.
		if (fdrId != null)
		{
			tempInCall = true;
		}
		else
		{
			tempInCall = false;
		}

		// Static handle so CallManager can reach the live screen; onDestroy sets it back to null.
		CallManager.inCallActivity = InCallActivity.this;
		
		//--------For notification.
		CallManager.inCallFlagIds.add(inCallFlagId);
		
		// Speaker is forced off at creation so chkSpeaker, which starts unchecked, matches the
		// real audio route.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		//--------Turn off speakerphone when create.
		audioManager.setSpeakerphoneOn(false);

		setContentView(R.layout.call_in_call);
		
		initAfterSetContentView();

		imgHelper = new ImageHelper(InCallActivity.this);

		layButtonIncom = (ViewGroup) findViewById(R.id.layButtonIncom);
		layButtonCall = (ViewGroup) findViewById(R.id.layButtonCall);
		layIncomMsg = (ViewGroup) findViewById(R.id.layIncomMsg);
		layInCallInfo = (ViewGroup) findViewById(R.id.layInCallInfo);
		layConnectingInfo = (ViewGroup) findViewById(R.id.layConnectingInfo);
		layTalkingInfo = (ViewGroup) findViewById(R.id.layTalkingInfo);
		layInCall = (ViewGroup) findViewById(R.id.layInCall);
		layDialpad = (ViewGroup) findViewById(R.id.layDialpad);
		layNetHealthy = (ViewGroup) findViewById(R.id.layNetHealthy);
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		imgNetHealthy = (ImageView) findViewById(R.id.imgNetHealthy);
		txtName = (TextView) findViewById(R.id.txtName);
		txtNumber = (TextView) findViewById(R.id.txtNumber);
		txtConnecting = (TextView) findViewById(R.id.txtConnecting);
		chkMute = (CheckBox) findViewById(R.id.chkMute);
		chkKeypad = (CheckBox) findViewById(R.id.chkKeypad);
		chkSpeaker = (CheckBox) findViewById(R.id.chkSpeaker);
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);

		// Every call opens in the outgoing layout; onIncoming switches to the incoming buttons
		// later if the call turns out to be incoming.
		updateLayoutForOutgoing();

		// The dialpad lives inside layDialpad; its key presses are delivered to this activity as
		// the listener.
		dialpad = new Dialpad(layDialpad);
		dialpad.init();
		dialpad.setOnDialKeyListener(InCallActivity.this);
		
		ContactsManager.registerOnFriendsDbChangeListener(this);

		// Only temp in-calls know the contact up front, so they look it up by fdrId and start
		// ringback right away; other calls wait for onUpdateRemoteName.
		if (tempInCall)
		{
			FdrUtil.log("InCallActivity: fdrId=" + fdrId);
			if (updateFriendInfoByFdrId(fdrId))
			{
				updatedFriendUI = true;
			}

			//--------1. Start Ringback.
			startRingbackTone();
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		//--------Stop all tones.
		stopRingbackTone();
		// Every stop helper checks for null before acting, so calling them here after onQuit
		// already stopped the tones does nothing harmful.
		stopBusyTone();
		stopGSMRingTone();

		//--------Stop timer.
		stopLossTimer();

		//--------Dismiss noti for direct in-call.
		CallManager.dismissNotiForDirectInCall();
		
		//--------Clean up inCallFlagIds.
		CallManager.inCallFlagIds.remove(inCallFlagId);

		//--------Stop listening changes to the DB.
		ContactsManager.unregisterFriendsDbChangeListener(this);
		
		CallManager.inCallActivity = null;

		setOrientation();
	}
	
	/**
	 * Single click handler for the call buttons and check boxes. Hangup and reject send the same
	 * trigger event and then schedule the quit.
	 */
	public void mOnClick(View view) 
	{
		switch (view.getId())
		{
			case R.id.btnAnswer:
				inCallControls.dispatchTriggerEvent(2);
				break;

			case R.id.btnHangup:
			case R.id.btnReject:
				FdrUtil.logw("InCallActivity.mOnClick: btnHangup: inCallFlagId=" + inCallFlagId);

				inCallControls.dispatchTriggerEvent(3);
				delayedQuit();
				break;

			// The label shows the action the next tap performs: a checked box reads "unmute".
			case R.id.chkMute:
				if (chkMute.isChecked())
				{
					chkMute.setText(FdrUtil.getString(R.string.PHONE_BTN_UNMUTE));
					inCallControls.dispatchTriggerEvent(6);
				}
				else
				{
					chkMute.setText(FdrUtil.getString(R.string.PHONE_BTN_MUTE));
					inCallControls.dispatchTriggerEvent(7);
				}
				break;

			// Temp in-calls switch the AudioManager speakerphone directly, while other calls
			// dispatch an event instead; onOutgoing re-sends the on event if the box is still
			// checked.
			case R.id.chkSpeaker:
				if (chkSpeaker.isChecked())
				{
					if (tempInCall)
					{
						audioManager.setSpeakerphoneOn(true);
					}
					else
					{
						inCallControls.dispatchTriggerEvent(10);
					}
				}
				else
				{
					if (tempInCall)
					{
						audioManager.setSpeakerphoneOn(false);
					}
					else
					{
						inCallControls.dispatchTriggerEvent(11);
					}
				}
				break;

			// Keypad and call controls share the screen, so exactly one of layDialpad and
			// layInCall is shown at any time.
			case R.id.chkKeypad:
				if (chkKeypad.isChecked())
				{
					FdrUtil.switchVisibility(layDialpad, true);
					FdrUtil.switchVisibility(layInCall, false);
				}
				else
				{
					FdrUtil.switchVisibility(layInCall, true);
					FdrUtil.switchVisibility(layDialpad, false);
				}
				break;
				
			default:
				break;
		}
	}
	
	@Override
	public void finish() 
	{
		// After finishing, every call screen returns the user to the main screen through
		// goToFdrMain.
		super.finish();
		
		FdrManager.goToFdrMain(actContext, 0, false);
	}

	/**
	 * The incoming layout shows answer and reject buttons and the incoming message, and hides the
	 * call info. layNetHealthy is made INVISIBLE rather than gone, so it keeps its space.
	 */
	private void updateLayoutForIncoming()
	{
        FdrUtil.switchVisibility(layButtonIncom, true);
		FdrUtil.switchVisibility(layButtonCall, false);
        FdrUtil.switchVisibility(layInCall, true);
        FdrUtil.switchVisibility(layDialpad, false);
        
        FdrUtil.switchVisibility(layIncomMsg, true);
        FdrUtil.switchVisibility(layInCallInfo, false);
        
		layNetHealthy.setVisibility(View.INVISIBLE);
	}
	
	private void updateLayoutForOutgoing()
	{
        FdrUtil.switchVisibility(layButtonIncom, false);
		FdrUtil.switchVisibility(layButtonCall, true);
        FdrUtil.switchVisibility(layInCall, true);
        FdrUtil.switchVisibility(layDialpad, false);
        
        FdrUtil.switchVisibility(layIncomMsg, false);
        FdrUtil.switchVisibility(layInCallInfo, true);
        FdrUtil.switchVisibility(layConnectingInfo, true);
        FdrUtil.switchVisibility(layTalkingInfo, false);
        
		layNetHealthy.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * layInCall and layDialpad are left as they are, so an open keypad survives the switch to
	 * talking; the network indicator appears only in this state.
	 */
	private void updateLayoutForTalking()
	{
	    FdrUtil.switchVisibility(layButtonIncom, false);
        FdrUtil.switchVisibility(layButtonCall, true);
		FdrUtil.switchVisibility(layIncomMsg, false);
        FdrUtil.switchVisibility(layInCallInfo, true);
        FdrUtil.switchVisibility(layConnectingInfo, false);
        FdrUtil.switchVisibility(layTalkingInfo, true);
        
		layNetHealthy.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Only restores the control panel over the dialpad; tones and the loss timer are stopped in
	 * onQuit, not here.
	 */
	private void updateLayoutForHangup()
	{
        FdrUtil.switchVisibility(layInCall, true);
        FdrUtil.switchVisibility(layDialpad, false);
	}
	
	/**
	 * Returns true and fills the header only when a contact matches. A SQLiteException is logged
	 * and treated as no match, which leaves the UI unchanged.
	 */
	private boolean updateFriendInfoByCallId(String callId)
	{
		boolean found = false;
		FdrContactFriend friend = null;
		
		try
		{
			friend = ContactsManager.getContactFromDbByCallId(callId);

			FdrUtil.log("updateFriendInfoByCallId: callId=" + callId + ", friend=" + friend);
		}
		catch (SQLiteException ex)
		{
			FdrUtil.log(ex);
		}
		
		if (friend == null)
		{
			found = false;
		}
		else
		{
			updateFriendInfo(friend);

			found = true;
		}
		
		return found;
	}
	
	/**
	 * Unlike the call-id lookup, this one does not catch SQLiteException, so a DB failure here
	 * propagates out of onCreate.
	 */
	private boolean updateFriendInfoByFdrId(String fdrId)
	{
		boolean found = false;
		
		SQLiteDatabase rdb = getReadableDatabase();
		FdrContactFriend friend = ContactsManager.getOneContactFromDbByFdrId(fdrId, rdb);
		
		FdrUtil.log("updateFriendInfoByFdrId: fdrId=" + fdrId + ", friend=" + friend);
		
		if (friend == null)
		{
			found = false;
		}
		else
		{
			updateFriendInfo(friend);

			found = true;
		}
		
		return found;
	}
	
	private void updateFriendInfo(FdrContactFriend friend)
	{
		FdrUtil.log("InCallActivity.updateFriendInfo: friend=" + friend);

		if (friend != null)
		{
			//--------Set img.
			imgHelper.setFdrThumbBitmapAsync(imgPhoto, friend.fdrId, friend.thumbPath, 133.33);
				
			//--------Set txt.
			txtName.setText(friend.displayName);

			// The number row is removed (GONE) when keyNumber is null or empty, so the name sits
			// alone.
			if (! FdrUtil.isNullOrEmpty(friend.keyNumber))
			{
				txtNumber.setText(FdrUtil.formatNumber(friend.keyNumber));
				txtNumber.setVisibility(View.VISIBLE);
			}
			else
			{
				txtNumber.setVisibility(View.GONE);
			}
		}
		else
		{
			imgPhoto.setImageBitmap(ImageHelper2.getDefaultThumb(133.33));
			txtName.setText("Unknown");
			txtNumber.setVisibility(View.GONE);
		}
	}
	
	private void startRingbackTone()
	{
		// The null check makes start idempotent; the player thread keeps sounding until stopTone
		// is called.
		if (mRingbackTonePlayer == null)
		{
			mRingbackTonePlayer = new InCallTonePlayer(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
			mRingbackTonePlayer.start();
		}
	}	
	
	private void stopRingbackTone()
	{
		if (mRingbackTonePlayer != null)
		{
			// The field is cleared because a finished Thread cannot be started again, so the next
			// start builds a fresh player.
			mRingbackTonePlayer.stopTone();
			mRingbackTonePlayer = null;
		}
	}
	
	/**
	 * Plays the bundled line-busy clip once on the voice-call stream. When it completes, the clip
	 * player is released and a continuous network busy tone starts on an InCallTonePlayer. Any
	 * failure is logged and no tone plays.
	 */
	private void startBusyTone()
	{
		log(".startBusyTone");
		
		try 
		{
			if (mp == null)
			{
				mp = new MediaPlayer();
			}
			
			// reset lets a player left in the field from an earlier call accept a new data source.
			mp.reset();
			mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			String busyTone = "android.resource://com.miritor/" + R.raw.line_is_busy;

			mp.setDataSource(InCallActivity.this, Uri.parse(busyTone));
			
			// The listener's parameter shadows the field, so stop and release act on the player
			// passed in. It has stopped playing when completion fires; the field is cleared once
			// it is released.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					if (mp != null)
					{
						mp.stop();
						mp.release();
						InCallActivity.this.mp = null;
						
						//--------Replay.
						if (mBusyTonePlayer == null)
						{
							mBusyTonePlayer = new InCallTonePlayer(ToneGenerator.TONE_CDMA_NETWORK_BUSY);
							mBusyTonePlayer.start();
						}
					}
				}
			});
			
			// prepare is synchronous, so the clip is ready before start runs on the main thread.
			mp.prepare();
			mp.start();
		}
		catch (Exception ex) 
		{
			log(".startBusyTone : err=" + ex.toString());
		}
	}

	private void stopBusyTone()
	{
		// Stops both stages, the looping busy tone and the clip, because either may be active when
		// the call ends.
		log(".stopBusyTone");

		if (mBusyTonePlayer != null)
		{
			mBusyTonePlayer.stopTone();
			mBusyTonePlayer = null;
		}
		
		try 
		{
			if (mp != null)
			{
				mp.stop();
				mp.release();
				mp = null;
			}
		}
		catch (Exception ex) 
		{
			log(".stopBusyTone : err=" + ex.toString());
		}
	}
	
	public void startGSMRingTone()
	{
		if (mGSMRingTonePlayer == null)
		{
			mGSMRingTonePlayer = new InCallTonePlayer(ToneGenerator.TONE_SUP_CALL_WAITING);
			mGSMRingTonePlayer.start();
		}
	}
	
	public void stopGSMRingTone()
	{
		if (mGSMRingTonePlayer != null)
		{
			mGSMRingTonePlayer.stopTone();
			mGSMRingTonePlayer = null;
		}
	}
	
	/**
	* Class to play tones through the earpiece during an ongoing call.
	*/
	static class InCallTonePlayer extends Thread
	{
		// The possible tone playing states.
		private static final int TONE_OFF = 0;
		private static final int TONE_ON = 1;
		/**
		 * If stopTone sets TONE_STOPPED before run takes the lock, run skips the tone entirely, so
		 * a stop issued before playback is still honored.
		 */
		private static final int TONE_STOPPED = 2;
	 
		// The tone we're playing.
		int toneType = 0;
		 
		// The current tone playing state.  Must be one of TONE_OFF, TONE_ON, or TONE_STOPPED.
		private int mState = TONE_OFF;
	 
		// Buffer time (in msec) to add on to tone timeout value.  Needed because when the tone's
		// StopTime arrives, we still need a short interval to decay to zero amplitude.
		private static final int TONE_TIMEOUT_BUFFER = 20;
		 
		// Used to play tones.
		private ToneGenerator toneGenerator;
	 
		/**
		* InCallTonePlayer constructor.
		*
		* @param toneId The tone to play, a constant defined in the ToneGenerator class.
		*/
		InCallTonePlayer(int toneId)
		{
			toneType = toneId;
		}
		 
		/**
		* Starts the InCallTonePlayer.
		*/
		@Override
		public void run()
		{
			// TODO:理论上应该先申请到focus之后再运行creat/tone， 这里我就没有做了
			
			int toneVolume = TONE_RELATIVE_VOLUME_HIPRI;
			// Adding the 20 ms buffer back gives a wait of exactly Integer.MAX_VALUE ms
			// (2147483647 ms, about 24.8 days), so in practice the tone lasts until stopTone calls
			// notify.
			long toneLengthMillis = Integer.MAX_VALUE - TONE_TIMEOUT_BUFFER;
	 
			// If the ToneGenerator creation fails, play nothing.
			try
			{
				// If the generator cannot be created, run returns with mState still TONE_OFF; a
				// later stopTone then only sets TONE_STOPPED.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, toneVolume);
			}
			catch (Exception e)
			{
				FdrUtil.log(e);

				return;
			}

			boolean okToPlayTone = true;
			 
			synchronized (this)
			{
				if (okToPlayTone && (mState != TONE_STOPPED))
				{
					mState = TONE_ON;
	 
					toneGenerator.startTone(toneType);
					 
					try
					{
						// wait releases the monitor, which lets stopTone enter its synchronized
						// block and call notify while the tone is sounding.
						wait(toneLengthMillis + TONE_TIMEOUT_BUFFER);
					}
					catch  (InterruptedException e)
					{
						FdrUtil.logw(FdrUtil.getClassName(this) + " stopped: " + e);
					}
	 
					if (okToPlayTone) toneGenerator.stopTone();
				}
	 
				// Release happens on every path through the lock, and the state ends as TONE_OFF
				// even after a stop.
				toneGenerator.release();
				mState = TONE_OFF;
			}
		}
	 
		/**
		* Stops the InCallTonePlayer.
		*/
		public void stopTone()
		{
			FdrUtil.log(FdrUtil.getClassName(this) + ".stopTone");

			synchronized (this)
			{
				// notify is sent only while a wait is actually in progress; in any other state,
				// setting TONE_STOPPED is enough to keep run from starting the tone.
				if (mState == TONE_ON)
				{
					this.notify();
				}
				mState = TONE_STOPPED;
			}
		}
	}

	/**
	 * Built during field initialization, so it is bound to the main thread and can touch views.
	 * Bands are: below 0 Err, up to 3 Good, up to 10 Normal, up to 20 Bad, above that Terrible.
	 * Err reuses the Good icon. For example, 12.5 gives Bad with icon_network_3.
	 */
	Handler healthyHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case Whats.CALL_HEALTHY:
				{
					int imgResId;
					String hmsg;
					if (mLossPercent < 0)
					{
						hmsg = "Err";
						imgResId = R.drawable.icon_network_1;
					}
					else if (mLossPercent <= 3)
					{
						hmsg = "Good";
						imgResId = R.drawable.icon_network_1;
					}
					else if (mLossPercent <= 10)
					{
						hmsg = "Normal";
						imgResId = R.drawable.icon_network_2;
					}
					else if (mLossPercent <= 20)
					{
						hmsg = "Bad";
						imgResId = R.drawable.icon_network_3;
					}
					else
					{
						hmsg = "Terrible!";
						imgResId = R.drawable.icon_network_3;
					}

					hmsg += " (" + mLossPercent + ")";

					// The icon is changed only when the band's drawable differs. For example,
					// samples of 2.0, 8.0 and 9.0 set icon_network_1, then icon_network_2, and
					// then leave it alone.
					if (lastDrawableId == 0 || imgResId != lastDrawableId)
					{
						imgNetHealthy.setImageResource(imgResId);
						FdrUtil.log("healthyHandler: imgNetHealthy changed: " + hmsg);

						lastDrawableId = imgResId;
					}

					// Above 20 % loss, a log line is written on every sample, not only when the
					// icon changes.
					if (mLossPercent > 20)
					{
						FdrUtil.log("healthyHandler: " + hmsg);
					}
				}
				break;

				default:
					super.handleMessage(msg);
					break;
			}
		}
	};
	
	/**
	 * The null guard keeps one timer per activity, even if onStartTalk fires twice. The daemon
	 * flag keeps the timer from holding the process alive.
	 */
	private void startLossTimer(int callId)
	{
		if (mLossTimer == null)
		{
			mLossTimer = new Timer(true);

			mLossTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Throwable is caught because an exception escaping a TimerTask kills the
					// Timer thread and ends all later samples.
					try
					{
						mLossPercent = CallManager.getCurrentLossPercent(callId, service);
						healthyHandler.sendEmptyMessage(Whats.CALL_HEALTHY);
					}
					catch (Throwable t)
					{
						FdrUtil.log(t);
					}
				}
			}, 0, LOSS_TIMER_PERIOD_MSEC);
		}
	}

	private void stopLossTimer()
	{
		if (mLossTimer != null)
		{
			// Cancel plus null lets a later startLossTimer create a new timer, since a cancelled
			// Timer cannot schedule again.
			mLossTimer.cancel();
			mLossTimer = null;
		}
	}

	/**
	 * Sounds a short alert for 1.5 s, then a one-shot daemon timer stops and releases the
	 * generator on its own thread.
	 */
	private void playEndTone()
	{
		int toneType = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
		
		if (endTonePlayer == null)
		{
			endTonePlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME_HIPRI);
			endTonePlayer.startTone(toneType);

			Timer timer = new Timer(true);
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					endTonePlayer.stopTone();
					endTonePlayer.release();
					endTonePlayer = null;
				}
			}, 1500);
		}
	}
	
	@Override
	public Chronometer getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public Activity getActivityToRun() 
	{ 
		return InCallActivity.this; 
	}
	
	@Override
	public void onFriendsDbChange()
	{
	}
	
	// CallBack.

	@Override
	public void onUpdateRemoteName(SipCallSession callInfo)
	{
		FdrUtil.logw("---------- onUpdateRemoteName");

		// The remote contact URI is reduced to its simple displayed form, and that string is the
		// key used for the call-id contact lookup.
		if (! updatedFriendUI)
		{
			String remoteUri = callInfo.getRemoteContact();
			String callId = SipUri.getDisplayedSimpleContact(remoteUri);

			if (updateFriendInfoByCallId(callId))
			{
				updatedFriendUI = true;
			}
		}
	}
	
	@Override
	public void onOutgoing()
	{
		FdrUtil.logw("---------- onOutgoing");
		// Ringback is stopped on every state change, so it only sounds until the first callback
		// arrives.
		updateLayoutForOutgoing();

		//--------Stop ringback tone when we change state.
		stopRingbackTone();

		//--------Re-apply speaker status.
		if (chkSpeaker.isChecked())
		{
			inCallControls.dispatchTriggerEvent(10);
		}
	}
	
	@Override
	public void onIncoming()
	{
		FdrUtil.logw("---------- onIncoming");
		updateLayoutForIncoming();

		//--------Stop ringback tone when we change state.
		stopRingbackTone();
	}
	
	@Override
	public void onStartTalk(SipCallSession callInfo)
	{
		FdrUtil.logw("---------- onStartTalk");
		
		updateLayoutForTalking();

		//--------Stop ringback tone when we change state.
		stopRingbackTone();

		//--------updateHealthy.
		int callId = callInfo.getCallId();
		startLossTimer(callId);
	}
	
	@Override
	public void onHangup()
	{
		FdrUtil.logw("---------- onHangup");
		updateLayoutForHangup();
	}
	
	@Override
	public void onBusy() 
	{
		FdrUtil.logw("---------- onBusy");

		//--------Stop ringback tone when we change state.
		stopRingbackTone();

		//--------Start busy tone.
		startBusyTone();
	}

	@Override
	public void onQuit()
	{
		FdrUtil.logw("---------- onQuit");
		// The end beep starts before cleanup. The flag id removed here is passed to remove again
		// in onDestroy, and the tone and timer stops repeat there as null-checked no-ops.
		playEndTone();

		//--------Clean up inCallFlagIds.
		CallManager.inCallFlagIds.remove(inCallFlagId);

		//--------Stop all tones.
		stopRingbackTone();
		stopBusyTone();

		stopLossTimer();
	}
}
