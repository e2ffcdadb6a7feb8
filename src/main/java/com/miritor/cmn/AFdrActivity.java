/*
 * Base class for the app's activities that ties each screen into shared application state. Between
 * onStart and onStop it counts started activities in FdrApplication.activityCount. When the count
 * falls to zero the app is marked locked, and the next counted activity to start with password
 * lock on opens PasswordLock with request code 99. onResume and onPause register the top activity
 * and stop or restart the session idle timer under the class name; onPause also dismisses the
 * progress dialog. Alert, toast, progress, keyboard, orientation and logging helpers are provided
 * for subclasses.
 */
package com.miritor.cmn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miritor.FdrApplication;
import com.miritor.PasswordLock;
import com.miritor.R;
import com.miritor.call.InCallActivity;
import com.miritor.cmn.ses.SesManager;
import com.miritor.message.PushPopup;

import org.apache.commons.lang3.ArrayUtils;

/**
 * フォンドラアクティビティーの抽象クラス
 * 
 */
public abstract class AFdrActivity extends Activity {
	
	/**
	 * These classes do not increment activityCount when they start while the count is zero. A lock
	 * screen, push popup or in-call screen shown over an idle app therefore neither counts as use
	 * nor opens PasswordLock itself.
	 */
	private Class<?>[] unlockedActivities = {PasswordLock.class, PushPopup.class, InCallActivity.class};
	/**
	 * True only while this instance holds one increment of activityCount, so onStop decrements at
	 * most once for each onStart that incremented.
	 */
	private boolean lockFlag = false;	
	
	public Context actContext;	
	public Context appContext;

	/**
	 * True between onResume and onPause.
	 */
	protected boolean readyUi = false;

	ProgressDialog prgDlg;
	
	protected TelephonyManager telManager;

	// call state changed listener
	PhoneStateListener call_listener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only ringing sets the flag; other states leave it unchanged. The listener is
			// registered in onCreate and removed in onDestroy.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				FdrApplication.recentCallUpdated = true;
			}
		}
	};

	/**
	 * @return DBインスタンス
	 */
	protected SQLiteDatabase getReadableDatabase() {
		return FdrApplication.getReadableDatabase();
	}

	protected SQLiteDatabase getWritableDatabase() {
		return FdrApplication.getWritableDatabase(); 
	}
	
	/**
	 * @return active activity
	 */
	public AFdrActivity getThis() {
		return this;
	}

	/**
	 * @return activity name
	 */
	protected String getThisName() {
		return FdrUtil.getClassName(this);
	}
	
	/**
	 * @return フォンドラのアプリケーション
	 */
	protected FdrApplication getFdrApplication() {
		return (FdrApplication)getApplication();
	}
	
	/**
	 * @return フォンドラプリファレンス
	 */
	protected SharedPreferences getPref() {
		return FdrManager.getSharedPref(this);
	}
	
	/**
	 * アラートウィンドウを表示する。
	 * @param msg : アラートに紹介するメセージ
	 * @param withLog : ロゴに書き込むか
	 */
	protected void alert(final String msg, boolean withLog) {

		// The dialog is built through runOnUiThread, so alert may be called from a background
		// thread; the message is logged first only when withLog is true.
		if (withLog) {
			FdrUtil.log(msg);
		}
		final AFdrActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new SafeClass.AlertDialogBuilder2(activity)
				.setMessage(msg)
				.setPositiveButton(R.string.Close, null)
				.show();
			}
		});
	}
	
	protected void alert(String msg) {
		alert(msg, true);
	}

	protected void alert(int resId, Object... args) {
		alert(FdrUtil.getString(resId, args), true);
	}
	
	/**
	 * toastを表示
	 * @param msg
	 */
	protected void toast(final String msg) {
		// Every toast message is also logged, and the toast is posted to the UI thread, so
		// background code may call this.
		FdrUtil.log(msg);
		final AFdrActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SafeClass.Toast2.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	protected void toast(int resId, Object... args) {
		toast(FdrUtil.getString(resId, args));
	}
	
	/**
	 * フォンドラメインアクティビティースタート
	 * @param mainTabIdx
	 * @param titlebarMainButtonIdx
	 */
	protected void startMainActivity(int mainTabIdx, int titlebarMainButtonIdx) {

		log(".startMainActivity : mainTabIdx="+mainTabIdx+", titlebarMainButtonIdx="+titlebarMainButtonIdx
				+", passwordLock="+FdrApplication.passwordLock + ", locked=" +FdrApplication.locked);

		
		// Both indexes are stored in FdrApplication even when negative, but a negative index
		// leaves its extra out of the intent, so startMainActivity(2) sends only MAIN_TAB_IDX.
		FdrApplication.mainTabIndex = mainTabIdx;
		FdrApplication.subTabIndex  = titlebarMainButtonIdx;

		Intent intent = new Intent(this, FdrMainActivity.class);
		int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP
				|  Intent.FLAG_ACTIVITY_SINGLE_TOP
				|  Intent.FLAG_ACTIVITY_NEW_TASK;
		intent.setFlags(flag);
		if (mainTabIdx >= 0) {
			intent.putExtra("MAIN_TAB_IDX", mainTabIdx);
		}
		if (titlebarMainButtonIdx >= 0) {
			intent.putExtra("TITLEBAR_MAIN_BUTTON_IDX", titlebarMainButtonIdx);
		}
		
		// 現在のintentのextrasを引き継ぐ
		Intent intent2 = getIntent();
		// The current intent's extras are copied after the index extras, so a MAIN_TAB_IDX or
		// TITLEBAR_MAIN_BUTTON_IDX already among them replaces the value set above.
		if (intent2 != null && intent2.getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		
		// passwordLockONかつpasswordがlockedの場合はmain activity start しない。
		if (FdrApplication.passwordLock == false || FdrApplication.locked == false) {
			startActivity(intent);
		}
	}
	
	protected void startMainActivity(int mainTabIdx) {
		startMainActivity(mainTabIdx, -1);
	}
	
	/**
	 * デフォルトメインアクティビティースタート
	 */
	protected void startDefaultMainActivity() {
		log(".startDefaultMainActivity");
		startMainActivity(1, 0);
	}
	
	/**
	 * 通信中画面表示
	 */
	public void showProgressPopup() {
		try {
			if (prgDlg == null) {
								
				// Inside an activity group the dialog is attached to the parent activity rather
				// than to this child.
				Activity parent = getParent();
				final Context c = (parent != null) ? parent : this;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The last argument makes the dialog cancelable with the back key.
							prgDlg = ProgressDialog.show(c, null, FdrUtil.getString(R.string.WAIT_A_MOMENT), true, true);
						} catch (Throwable t) {
							FdrUtil.log(t);
						}
					}
				});
			} else if (prgDlg.isShowing() == false) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							prgDlg.show();
						} catch (Throwable t) {
							FdrUtil.log(t);
						}
					}
				});
			}
		}catch (Exception e) {
			FdrUtil.log(e);
		}
	}
	
	/**
	 * 通信中画面 非表示
	 */
	public void dismissProgressPopup() {
		try {
			if (prgDlg != null && prgDlg.isShowing() == true) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							prgDlg.dismiss();
						} catch (Throwable t) {
							FdrUtil.log(t);
						}
						// Clearing the reference makes the next showProgressPopup build a new
						// dialog instead of reshowing this one.
						prgDlg = null;
					}
				});
			}
		}catch (Exception e) {
			FdrUtil.log(e);
		}
	}

	/**
	 * バックキーの処理
	 * 
	 */
	@Override
	public void onBackPressed() {
		Activity parent = getParent();

		log(".onBackPressed : parent="+FdrUtil.getClassName(parent));
		// Activity Group 内のActivityの場合はFdrMainActivityのOnBackKeyPressed()を呼び出す。
		if (parent != null && parent instanceof FdrMainActivity) {
			((FdrMainActivity)parent).onBackPressed();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log(".onCreate");
		
		actContext = this;
		appContext = this.getApplicationContext();
		
		// フォンドラの起動
		if (FdrManager.started() == false) {
			// Any activity created while FdrManager reports not started asks for the background
			// start.
			FdrManager.startFdrAsync(appContext);
		}
		
		setOrientation();
		
		// call listener		
		telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telManager.listen(call_listener, PhoneStateListener.LISTEN_CALL_STATE);
		
		try {
			// Class.forName initializes AsyncTask on this thread, the main thread, before a
			// subclass starts a task.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		int c = FdrApplication.activityCount.get();
		log(".onStart : c="+c);
		
		// Worked case: with the app in the background the count is 0. A counted activity starting
		// raises it to 1 and, with passwordLock and locked both true, opens PasswordLock.
		// PasswordLock's own onStart then sees 1, raises it to 2 and opens no second lock screen.
		// A class in unlockedActivities starting at count 0 leaves it at 0.
		if (c != 0 || ArrayUtils.contains(unlockedActivities, getClass()) == false) {
			c = FdrApplication.activityCount.incrementAndGet();
			lockFlag = true;
		}
		
		// Any activity starting while finishFlag is set backs out at once through onBackPressed.
		if (FdrApplication.finishFlag == true) {
			onBackPressed();
		} else if (FdrApplication.passwordLock == true && FdrApplication.locked == true && c == 1) {
			Intent intent = new Intent(this, PasswordLock.class);
			intent.putExtra("prev_activity", this.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			Intent intent2 = getIntent();
			if (intent2 != null && intent2.getExtras() != null) {
				intent.putExtras(intent2.getExtras());
			}
			// Request code 99 is the one onActivityResult checks for the lock screen's result 11.
			startActivityForResult(intent, 99);
		}
	}
	
	@Override
	protected void onResume() {
		log(".onResume : finishFlag="+FdrApplication.finishFlag+", activityCount="+FdrApplication.activityCount.get());
		
		super.onResume();
		readyUi = true;
	
		FdrManager.setTopFdrActivity(this);
		
		// Pairs with onPause, which restarts the idle timer under the same class name when the
		// activity leaves the foreground.
		SesManager.stopIdleTimer(FdrUtil.getClassName(this));
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		log(".onPause");
		
		readyUi = false;
		// A progress dialog still showing is dismissed on every pause, including one left by an
		// unfinished startLongTermTask.
		dismissProgressPopup();
		
		SesManager.startIdleTimer(FdrUtil.getClassName(this));
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		int c = FdrApplication.activityCount.get();
		log(".onStop : c="+c);
		if (lockFlag == true) {
			c = FdrApplication.activityCount.decrementAndGet();
			lockFlag = false;
		}
		
		// c is the count after this instance's decrement, or the unchanged count if it never
		// incremented; zero marks the app locked for the next counted onStart.
		if (c == 0) {
			FdrApplication.locked = true;
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		log(".onDestroy");
		// Unregisters the listener registered in onCreate.
		telManager.listen(call_listener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void finish() {
		super.finish();
		log(".finish");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log(".onActivityResult :  requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" +data);
		// Result 19 is handed on to this activity's caller and this activity finishes, so 19
		// unwinds the chain of activities started for result. Result 11 from the lock screen opens
		// the main screen only for MiritorActivity.
		if (resultCode == 19) { 
			setResult(19);
			finish();
		} else if (requestCode == 99 
		   &&  resultCode == 11
		   &&  getThisName().equals("MiritorActivity")) {
			startDefaultMainActivity();  
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log(".onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * top viewを取得
	 * @return
	 */
	protected ViewGroup getTopView() {
		// Returns the root of the layout set by setContentView, the first child of the content
		// frame.
		return (ViewGroup)(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0));
	}
	
	/**
	 * top title textをセット
	 * @param text
	 */
	protected void setTopTitleText(String text) {
		// Screens without a txtTopTitle view are left unchanged.
		TextView txtTopTitle = (TextView)findViewById(R.id.txtTopTitle);
		if (txtTopTitle != null) {
			txtTopTitle.setText(text);
		}
	}
	
	/**
	 * 受けたviewを利用不可にして、通信版ダイアログを表示
	 * @param views view array
	 */
	protected void startLongTermTask(View ...views) {
		// Views are disabled and the progress dialog is shown; endLongTermTask must be called with
		// the same views to undo both.
		if (views != null) {
			for (View v : views) {
				if (v.isEnabled()) {
					v.setEnabled(false);
				}
			}
		}
		showProgressPopup();
	}
	
	/**
	 * 受けたviewを利用可に、通信版ダイアログを非表示
	 * @param views view array
	 */
	protected void endLongTermTask(View ...views) {
		// Every view passed in is enabled, including one that was already disabled before
		// startLongTermTask.
		dismissProgressPopup();
		if (views != null) {
			for (View v : views) {
				if (v.isEnabled() == false) {
					v.setEnabled(true);
				}
			}
		}
	}

	protected void whenSesTimeout() {
		toast(R.string.WAIT_FOR_NETWORK);
	}
	
	protected void whenSesTimeout(View...views) {
		// Closes a running long-term task on the given views, then tells the user to wait for the
		// network.
		endLongTermTask(views);
		whenSesTimeout();
	}
	
	/**
	 * キーボード表示
	 */
	protected void showKeyboard(EditText edt) {
		InputMethodManager inputManager =
				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(edt, 0);
	}
	
	protected void showKeyboardDelayed(final EditText editText) {

		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, normally the UI thread; the keyboard is forced open 100 ms later.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputManager =
						(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

			}
		}, 100);
	}

	/**
	 * キーボード非表示 
	 */
	protected void hideKeyboard(EditText edit) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
	
	protected void setOrientation() {
		
		try {
			// A stored orientation other than -1 is applied as it is. Otherwise the system
			// auto-rotate setting decides: 1 follows the sensor. Any other value, a missing
			// setting or an exception while applying an orientation reaches the catch, which
			// clears the stored value and locks the screen to portrait.
			if (FdrApplication.screenOrientation != -1) {
				setRequestedOrientation(FdrApplication.screenOrientation);
			} else {
				int rotation = Settings.System.getInt( 
						getContentResolver(), 
						Settings.System.ACCELEROMETER_ROTATION);
				if( rotation == 1) {
					// allow auto rotate
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else {
					throw new Exception();
				}
			}

		} catch(Exception e) {
			// default
			FdrApplication.screenOrientation = -1;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		

	}

	/**
	 * ロゴを書き込む
	 * @param text ロゴに書き込むテキスト
	 */
	protected void log(String text) {
		// The class's simple name prefixes the text, so callers pass text that starts with a dot:
		// log(".onCreate") in KeypadActivity writes KeypadActivity.onCreate.
		FdrUtil.log(this.getClass().getSimpleName()+text);
	}

	/**
	 * ロゴを書き込む
	 * @param text ロゴに書き込むテキスト
	 * @param e 例外
	 */
	protected void log(String text, Throwable e) {
		// A null throwable is logged through loge with the text only.
		if (e == null) {
			FdrUtil.loge(this.getClass().getSimpleName()+text);
		} else {
			FdrUtil.log(this.getClass().getSimpleName()+text, e);
		}
	}
	
}
