package com.miritor.cmn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.utils.CallsUtils;
import com.miritor.FdrApplication;
import com.miritor.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channel;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

/**
 * General use utility.
 *
 */
public class FdrUtil {
	private static Random rand=new Random(System.currentTimeMillis());
	public static final String LOGTAG="fdr";
	/** Used for info logs(Log.i). */
	public static final String LOGTAGi="miritor";
	
	/* LOGGING */
	public static void log(String s) {
		if (s==null) s="null";
		Log.d(LOGTAG, s);
	}
	
	public static void logw(String s) {
		if (s==null) s="null";
		Log.w(LOGTAG, s);
	}
	
	public static void logv(String s) {
		if (s==null) s="null";
		Log.v(LOGTAG, s);
	}
	
	public static void loge(String s) {
		if (s==null) s="null";
		Log.e(LOGTAG, s);
	}
	
	public static void logi(String s) {
		if (s==null) s="null";
		Log.i(LOGTAGi, s);
	}
	
	public static void log(Exception e) {
		log(null, e);
	}
	
	public static void log(String prefix, Exception e) {
		Log.e(LOGTAG, prefix, e);
	}
	
	public static void log(Throwable t) {
		log(null, t);
	}
	
	public static void log(String prefix, Throwable t) {
		// Log.e is always given a non-null message string.
		if (prefix==null) prefix="null";
		Log.e(LOGTAG, prefix, t);
	}
	
	public static void log(String tag, String msg) {
		// A null tag becomes the empty tag.
		if (tag==null) tag="";
		if (msg==null) msg="null";
		Log.d(tag, msg);
	}
	
	
	/* TOOL */
	/** Suspend current thread.
	 * @param msec milliseconds
	 */
	public static void delay(long msec) {
		// Zero or negative durations return at once. An interrupt ends the sleep early, is
		// swallowed, and leaves the interrupt flag cleared.
		if (msec>0) {
			try {
				Thread.sleep(msec);
			} catch (Exception e) {}
		}
	}
	
	/** Displays a Toast with a length of Toast.LENGTH_SHORT.<br>
	 * This method must be called inside main thread.
	 * @param c Context
	 * @param msg message
	 */
	public static void toast(Context c, String msg) {
		log(msg);
		SafeClass.Toast2.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}
	
	/** Parse only number from string.
	 * @param str
	 */
	public static String onlyNumber(String str) {
		String ret=null;
		if (str!=null) {
			ret=str.replaceAll("[^0-9#*]", "");
		}
		return ret;
	}
	
	/** Format phone number to uniform appearance.
	 * @param num in only_number type.
	 * @return formatted number or null if num is null
	 */
	public static String formatNumber(String num) {
		String ret=null;
		if (num!=null) {
			try {
				ret=PhoneNumberUtils.formatNumber(num);
			} catch (Exception e) {
				log(e);
			}
		}
		return ret;
	}
	
	
	/** The returned key would look like: [FullPackageName].EXTRA_PHONE_NUMBER.
	 * @return [Package Name of Application].[Extra Key]
	 */
	public static String getExtraKey(Context context, String extraKey) {
		return context.getPackageName() + "." + extraKey;
	}
	
	
	/** Short class name of given object (Class, Activity, ComponentName or any object).
	 * @return short class name, or null if obj is null
	 */
	public static String getClassName(Object obj) {
		String ret=null;
		if (obj!=null) {
			if (obj instanceof Class<?>) {
				ret=((Class<?>)obj).getSimpleName();
			} else if (obj instanceof Activity) {
				// The name is relative to the application package, so an activity in a subpackage
				// keeps that subpackage prefix.
				ret=((Activity)obj).getLocalClassName();
			} else if (obj instanceof ComponentName) {
				ret=((ComponentName)obj).getShortClassName();
			} else {
				ret=obj.getClass().getSimpleName();
			}
		}
		return ret;
	}
	
	
	/** Close I/O finally, ignoring exceptions.
	 * @return to use as return value. e.g. <pre>in=closeIO(in)</pre>
	 */
	public static Object closeIO(Object c) {
		try {
			if (c!=null) {
				// Objects of any other type are left open and still yield null. The null return
				// lets callers clear their field in the same statement.
				if (c instanceof InputStream) {
					((InputStream)c).close();
				} else if (c instanceof OutputStream) {
					((OutputStream)c).close();
				} else if (c instanceof Reader) {
					((Reader)c).close();
				} else if (c instanceof Writer) {
					((Writer)c).close();
				} else if (c instanceof ZipOutputStream) {
					((ZipOutputStream)c).close();
				}
			}
		} catch (Exception ame) {
			// ignore.
		}
		return null;
	}
	
	/** Network close finally, ignoring exceptions.<br>
	 * handled classes are: Socket, ServerSocket, Channel, SocketChannel, Selector.<br>
	 * 
	 * @return to use as return value. e.g. <pre>sock=closeNet(sock)</pre>
	 */
	public static Object closeNet(Object net) {
		try {
			if (net!=null) {
				if (net instanceof Socket) {
					Socket sock=(Socket)net;
					// Each direction is shut down in its own try, so a failure on one, for
					// instance on an unconnected socket, still lets the other and close() run.
					try {
						sock.shutdownInput();
					} catch (Exception e) {
						// ignore.
					}
					try {
						sock.shutdownOutput();
					} catch (Exception e) {
						// ignore.
					}
					sock.close();
				} else if (net instanceof ServerSocket) {
					ServerSocket sock=(ServerSocket)net;
					sock.close();
				} else if (net instanceof Channel) {
					Channel sock=(Channel)net;
					sock.close();
				} else if (net instanceof SocketChannel) {
					SocketChannel sock=(SocketChannel)net;
					sock.close();
				} else if (net instanceof Selector) {
					Selector sock=(Selector)net;
					sock.close();
				}
			}
		} catch (Exception ame) {
			// ignore.
		}
		return null;
	}
	
	public static Object closeDb(Object db) {
		try {
			if (db!=null) {
				if (db instanceof SQLiteOpenHelper) {
					SQLiteOpenHelper dbHelper=(SQLiteOpenHelper)db;
					dbHelper.close();
				} else if (db instanceof SQLiteDatabase) {
					SQLiteDatabase dbObj=(SQLiteDatabase)db;
					dbObj.close();
				} else if (db instanceof Cursor) {
					Cursor cursor=(Cursor)db;
					cursor.close();
				}
			}
		} catch (Exception e) {
			// ignore.
		}
		return null;
	}
	
	public static void alert(Context c, String msg, boolean toLog) {
		if (toLog) log(msg);
		new SafeClass.AlertDialogBuilder2(c)
			.setMessage(msg)
			.setPositiveButton(R.string.Close, null)
			.show();
	}
	
	public static void alert(Context c, String msg) {
		alert(c, msg, true);
	}
	
	/** Exit application. Used inside {@link #confirmExit(android.app.Activity)}.
	 * @param c
	 */
	private static void exitApp(Context c) {
		log(".exitApp");
		FdrManager.stopFdr();
		
		ActivityManager am=(ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(c.getPackageName());
	}
	
	/** Confirm exiting with a message.
	 * On confirmation, finishes the given activity and exits the application.
	 * 
	 * @param a Activity
	 */
	public static void confirmExit(final Activity a) {
		new SafeClass.AlertDialogBuilder2(a)
		.setMessage(R.string.EXIT_CONFIRM)
		.setPositiveButton(R.string.BTN_EXIT, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The activity is finished before FdrManager is stopped and the package is
				// restarted.
				a.finish();
				exitApp(a);
			}
		})
		.setNegativeButton(R.string.Cancel, null)
		.show();
	}
	
	/** Invoke Activity.finish() and Exit Application.
	 * @param a Activity
	 */
	public static void exitWithoutConfirm(final Activity a) {
		a.moveTaskToBack(true);
		a.finish();
		exitApp(a);
	}
	
	
	/** Get random integer.
	 * @param min minimum inclusive. must be lower than max.
	 * @param max maximum exclusive.
	 * @return value between min and max.
	 */
	public static int getRandomInt(int min, int max) {
		int ret=0;
		synchronized (rand) {
			// nextInt needs a positive bound, so max must be greater than min and max-min must fit
			// in an int. The result lies in [min, max). Locking on rand makes all threads share
			// one generator.
			ret=rand.nextInt(max-min)+min;
			ret=Math.abs(ret);
		}
		return ret;
	}
	
	/** Get random short value greater than zero.
	 * @return 1~32766 random argument
	 */
	public static short getRandomFlag() {
		// With max exclusive at Short.MAX_VALUE, the value is at most 32766, so the cast never
		// changes it.
		return (short) getRandomInt(1, Short.MAX_VALUE);
	}
	
	public static boolean isIntToTf(int isInt) {
		return isInt==1;
	}

	public static int tfToIsInt(boolean tf) {
		return tf?1:0;
	}

	public static int tfToVisibility(boolean tf) {
		return tf?View.VISIBLE:View.GONE;
	}

	public static boolean visibilityToTf(int visibility) {
		return visibility==View.VISIBLE;
	}
	
	/** Display/Hide given View.<br>
	 * Check current visibility status of given parameter.
	 * Does nothing if same status requested.
	 * @param v
	 * @param isVisibility true for visible, false for gone.
	 */
	public static void switchVisibility(View v, boolean isVisibility) {
		// INVISIBLE counts as not visible, so requesting false on an INVISIBLE view turns it into
		// GONE.
		boolean v_visible=visibilityToTf(v.getVisibility());
		if (v_visible!=isVisibility) {
			v.setVisibility(tfToVisibility(isVisibility));
		}
	}
	
	public static String formatDisplayTime(Context context, long userDate) {
		String ret="";
		SimpleDateFormat sdf1=new SimpleDateFormat("yyyyMMdd");
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(userDate);
		
		Calendar today=Calendar.getInstance();
		Calendar yesterday=Calendar.getInstance();
		Calendar weekAgo=Calendar.getInstance();
		try {
			// Formatting to yyyyMMdd and parsing back drops the time of day, so today holds local
			// midnight. If parsing fails, today keeps the current time and every boundary below
			// moves with it.
			today.setTime(sdf1.parse(sdf1.format(today.getTime())));
		} catch (Exception ignore) {
		}
		
		yesterday.setTime(today.getTime());
		yesterday.add(Calendar.DATE, -1);
		weekAgo.setTime(today.getTime());
		weekAgo.add(Calendar.DATE, -7);
		
		// The checks run from oldest to newest and the first match wins. Before midnight seven
		// days ago gives yy.MM.dd. Before midnight yesterday gives the weekday name. Any time
		// yesterday gives the "Yesterday" string. Anything from today's midnight on, future times
		// included, gives the clock time. For example, if it is now Wednesday afternoon, Monday
		// 10:00 falls before Tuesday midnight and prints the weekday name.
		if (cal.before(weekAgo)) {
			// over 1 week past.
			ret=new java.text.SimpleDateFormat("yy.MM.dd").format(cal.getTime());
		} else if (cal.before(yesterday)) {
			ret=new java.text.SimpleDateFormat("EEEE").format(cal.getTime()); 
		} else if (cal.before(today)) {
			ret=getString(R.string.Yesterday);
		} else {
			ret=new java.text.SimpleDateFormat("a HH:mm").format(cal.getTime());
		}
		return ret;
	}
	
	public static String formatDate(Context context, long timestamp) {
		return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE);
	}
	
	public static String formatTime(Context context, long timestamp) {
		return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME);
	}
	
	/** Format duration to a HH:mm:ss form.
	 * @param tm milliseconds
	 * @return ex. 01:20:45
	 */
	public static String formatDuration(long tm) {
		// Milliseconds are cut down to whole seconds, so anything under 1000 ms shows as 00:00:00.
		// For example, 4845000 ms is 4845 s, which gives h=1, m=1245/60=20 and s=45, printed as
		// "01:20:45". Hours never wrap at 24, so 90000000 ms prints "25:00:00".
		if (tm!=0) tm=tm/1000;
		int h=(int) (tm/3600);
		int m=(int)(tm%3600)/60;
		int s=(int) (tm%60);
		return (h<10?"0":"")+h+":"+(m<10?"0":"")+m+":"+(s<10?"0":"")+s;
	}
	
	public static String getSystemDate(Context context) {
		long time=System.currentTimeMillis();
		return formatDate(context, time);
	}
	
	public static String getSystemTime(Context context) {
		long time=System.currentTimeMillis();
		return formatTime(context, time);
	}
	
	/** 쿼리인자를 쿼리에 전송하는 형식으로 구성한다.
	 * @param arg_val 쿼리 인자값
	 * @return 처리된 쿼리 인자값. 넣는 arg_val이 null 이면 리턴값은 size=1인 배열형태이나 0번째는 null이 된다.
	 */
	public static String[] formatQueryArg(Object arg_val) {
		String[] ret=new String[1];
		// A null argument still yields a one-element array whose element is null.
		if (arg_val!=null) ret[0]=String.valueOf(arg_val);
		return ret;
	}
	
	/** 쿼리인자를 쿼리에 전송하는 형식으로 구성한다.
	 * @param arg_vals 쿼리 인자값 2개 이상이거나 값이 없을수 없는 경우에 전송한다.
	 * @return 처리된 쿼리 인자값들
	 */
	public static String[] formatQueryArgs(Object[] arg_vals) {
		String[] ret=null;
		int root_len=arg_vals.length;
		ret=new String[root_len];
		// String.valueOf turns a null element into the text "null", not a null argument.
		for (int i=0; i<root_len; i++) ret[i]=String.valueOf(arg_vals[i]);
		return ret;
	}
	
	/** 쿼리인자를 쿼리에 전송하는 형식으로 구성한다.
	 * @param arg_list 쿼리 인자값 2개 이상이거나 값이 없을수 없는 경우에 전송한다.
	 * @return 처리된 쿼리 인자값들
	 */
	public static String[] formatQueryArgs(List<?> arg_list) {
		String[] ret=null;
		int root_len=arg_list.size();
		ret=new String[root_len];
		for (int i=0; i<root_len; i++) ret[i]=String.valueOf(arg_list.get(i));
		return ret;
	}
	
	public static void sendSimpleToHandler(int whatCode, Object data, Handler handler) {
		Message message=handler.obtainMessage();
		message.what=whatCode;
		// With null data, obj keeps whatever obtainMessage set, which is null for a fresh message.
		if (data!=null) message.obj=data;
		handler.sendMessage(message);
	}
	
	/** Send simple message to Handler. 
	 * @param whatCode handler에서 switch-case 구분을 위해 사용
	 * @param handler
	 */
	public static void sendSimpleToHandler(int whatCode, Handler handler) {
		sendSimpleToHandler(whatCode, null, handler);
	}
	
	/** Create a concatenated String from given array.
	 * e.g. args={a,b} #=> {a, b}
	 * @param args
	 * @return
	 */
	public static String toString(String[] args) {
		StringBuilder sb=new StringBuilder();
		if (args!=null) {
			sb.append("{");
			boolean isFst=true;
			for (String arg: args) {
				if (!isFst) {
					sb.append(", ");
				} else {
					isFst=false;
				}
				sb.append(arg);
			}
			sb.append("}");
		} else {
			sb.append("null");
		}
		return sb.toString();
	}
	
	/** Create a concatenated String from given array.
	 * e.g. args={1, 3} #=> {1, 3}
	 * @param args
	 * @return
	 */
	public static String toString(int[] args) {
		StringBuilder sb=new StringBuilder();
		if (args!=null) {
			sb.append("{");
			boolean isFst=true;
			for (Integer arg: args) {
				if (!isFst) {
					sb.append(", ");
				} else {
					isFst=false;
				}
				sb.append(String.valueOf(arg));
			}
			sb.append("}");
		} else {
			sb.append("null");
		}
		return sb.toString();
	}
	
	public static String resultToString(int res) {
		String ret="";
		switch (res) {
			case Activity.RESULT_CANCELED:
				ret="RESULT_CANCELED";
				break;
			case Activity.RESULT_FIRST_USER:
				ret="RESULT_FIRST_USER";
				break;
			case Activity.RESULT_OK:
				ret="RESULT_OK";
				break;
			default:
				ret=String.valueOf(res);
		}
		return ret;
	}

	/** trim string if is not null. or assign nullValue.
	 * @param str string to be trimmed.
	 * @param nullValue to assign if str is null.
	 * @return
	 */
	public static String trim(String str, String nullValue) {
		String ret=nullValue;
		if (str!=null) {
			ret=str.trim();
		}
		return ret;
	}
	
	/** trim string if is not null.
	 * @param str string to be trimmed.
	 * @return null if given parameter is null.
	 */
	public static String trim(String str) {
		return trim(str, null);
	}
	
	/** trim string if is not null.
	 * @param str string to be trimmed.
	 * @return empty string("") if given parameter is null.
	 */
	public static String trimNotNull(String str) {
		return trim(str, "");
	}
	
	/** String to Integer.
	 * @param obj String or Integer
	 * @return
	 */
	public static int toInt(Object obj, int defaultval) {
		int ret=defaultval;
		if (obj!=null) {
			if (obj instanceof String) {
				try {
					// The string is trimmed before parsing. Unparsable text and types other than
					// String or Integer, such as Long, return defaultval.
					ret=Integer.parseInt(((String) obj).trim());
				} catch (Exception e) {}
			} else if (obj instanceof Integer) {
				ret=((Integer)obj).intValue();
			}
		}
		return ret;
	}
	
	/** Object to Integer. Check instance of given object. String or Integer.
	 * @param obj
	 * @return 0 If obj is null.
	 */
	public static int toInt(Object obj) {
		return toInt(obj, 0);
	}
	
	/** String to Long.
	 * @param str
	 * @return
	 */
	public static long toLong(String str, long defaultval) {
		long ret=defaultval;
		// A null or blank string keeps defaultval without attempting to parse.
		if (str!=null && str.trim().length()>0) {
			try {
				ret=Long.parseLong(str.trim());
			} catch (Exception e) {}
		}
		return ret;
	}
	
	/** String to Long.
	 * @param str
	 * @return 0 If str is null.
	 */
	public static long toLong(String str) {
		return toLong(str, 0);
	}
	
	/** Check string is null or has only whitespace.
	 * @param val
	 * @return true if null or blank.
	 */
	public static boolean isNullOrEmpty(String val) {
		return val==null || val.trim().length()==0;
	}
	
	/**
	 * @param str
	 * @return empty string("") if given parameter is null.
	 */
	public static String strFilter(String str) {
		return str==null?"":str;
	}
	
	/** Set ListView's height to up to its contents, all items.
	 * If you want to set a fixed height of a listView, use setListViewFixedHeight().
	 * @param listView
	 */
	public static void setListViewHeight(ListView listView) {
	    ListAdapter listAdapter=listView.getAdapter();

        if (listAdapter==null) {
	        return;
        }

        int totalHeight=0;
        // Rows are measured against the list's current width. Before the first layout that width
        // is 0.
        int desiredWidth=View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i=0; i<listAdapter.getCount(); i++) {
            // Each row is inflated fresh with no convertView, so this costs one full getView per
            // item on every call.
            View listItem=listAdapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight+=listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params=listView.getLayoutParams();
        // n rows have n-1 dividers between them. For example, 3 rows of 40 px with 1 px dividers
        // give 122.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
	
	/** Set ListView's fixed height. (<b>NOT all items height</b>)<br>
	 * It measures only the first item, and multiplies its height by the item count.
	 * @param listView
	 */
	public static void setListViewFixedHeight(ListView listView) {
		ListAdapter listAdapter=listView.getAdapter();
	    
	    if (listAdapter==null) {
	    	return;
	    }
	    
	    int totalHeight=0;
	    int desiredWidth=View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	    if (listAdapter.getCount()>0) {
	        View listItem=listAdapter.getView(0, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            // Every row is taken to be as tall as the first one. For example, 5 rows of 48 px with
            // 2 px dividers give 240+8=248.
            totalHeight+=listItem.getMeasuredHeight() * listAdapter.getCount();
	    }
	    
        ViewGroup.LayoutParams params=listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
	
	public static void toastTimeout(Context c) {
		SafeClass.Toast2.makeText(c, R.string.NETWORK_MSG_UNSTABLE, Toast.LENGTH_SHORT).show();
	}
	
	public static boolean isConnected() {
		boolean ret=false;
		try {
			ConnectivityManager cm=(ConnectivityManager) FdrApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile=cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			// Any exception, including a missing service or network info, leaves the result false.
			if (wifi.isConnected() || mobile.isConnected()) {
				ret=true;
			}
		} catch (Exception e) {}
		return ret;
	}
	
	/** print key/value list of the default shared preferences.
	 * @param c Context
	 */
	public static void printPref(Context c, String fromWhere) {
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(c);
		Map<String, ?> prefMap=pref.getAll();
		StringBuilder sb=new StringBuilder();
		for (Map.Entry<String, ?> entry: prefMap.entrySet()) {
			String key=entry.getKey();
			Object val=entry.getValue();
			if (sb.length()>0) sb.append(", ");
			sb.append(key).append("=").append(val);
		}
		log(fromWhere+": "+sb.toString());
	}
	
	/** Convert ConnectivityManager's default name to the app's own Integer type.
	 * @param defaultName ConnectivityManager.getTypeName() value.
	 * @return 
	 */
	public static int toNetType(String defaultName) {
		// -1 stands for null or unknown type names. netTypeToText maps 1, 0 and -1 back to W, M
		// and N/A.
		int ret=-1;
		if (defaultName!=null) {
			String defaultNameUpper=defaultName.toUpperCase();
			
			if ("WIFI".equals(defaultNameUpper)) {
				ret=1;
			} else if ("MOBILE".equals(defaultNameUpper)) {
				ret=0;
			} else {
				log("toNetTypeInt: unknown type: "+defaultNameUpper);
			}
		}
		return ret;
	}
	
	/** Get line number and network CountryIso code.
	 * @param context
	 * @return {phone number, capitalized country code}
	 */
	public static String[] getMyPhoneInfo(Context context) {
		TelephonyManager telManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null line number passes through onlyNumber as null.
		String myPhoneNumber=onlyNumber(telManager.getLine1Number());
		String myCountryCode=telManager.getNetworkCountryIso().toUpperCase();
		
		return new String[] {myPhoneNumber, myCountryCode};
	}
	
	/** Get Network Type capitalized short string.
	 * @param netType the app's integer value.
	 * @return Network Type Text. NULL if invalid integer.
	 */
	public static String netTypeToText(int netType) {
		String ret=null;
		if (netType==1) {
			// 1 is wifi
			ret="W";
		} else if (netType==0) {
			// 0 is mobile
			ret="M";
		} else if (netType==-1) {
			// -1 is not available
			ret="N/A";
		}
		return ret;
	}
	
	/** Check netType is wifi.
	 * @param netType the app's integer value.
	 * @return
	 */
	public static boolean isWifi(int netType) {
		return netType==1;
	}
	
	public static String toString(ByteBuffer buff) {
		String ret="null";
		Charset charset=Charset.forName("UTF-8");
		CharsetDecoder decoder=charset.newDecoder();
		try {
			// Convert ByteArr to CharArr by charset decoding
			CharBuffer cb=decoder.decode(buff);
			ret=cb.toString();
		} catch (Exception e) {
			ret=e.getMessage();
		}
		return ret;
	}
	
	/** Convert Bundle object to concatenated string
	 * @param bund
	 * @return
	 */
	public static String toString(Bundle bund) {
		StringBuilder sb=new StringBuilder();
		// A null bundle throws here. Only the NetworkInfo, SipCallSession, ContentValues and
		// SipProfile versions accept null.
		Set<String> key_set=bund.keySet();
		for (String key: key_set) {
			if (sb.length()>0) sb.append(", ");
			sb.append(" [").append(key).append("]=[").append(bund.get(key)).append("]");
		}
		return sb.toString();
	}
	
	/** Convert NetworkInfo object to concatenated string
	 * @param ni
	 * @return null if param is null
	 */
	public static String toString(NetworkInfo ni) {
		String ret=null;
		if (ni!=null) {
			StringBuilder sb=new StringBuilder();
			sb.append(ni);
			sb.append(", ni.getType()=").append(ni.getType());
			sb.append(", ni.getSubtype()=").append(ni.getSubtype());
			sb.append(", ni.getState()=").append(ni.getState());
			ret=sb.toString();
		}
		return ret;
	}
	
	/** Convert SipCallSession object to concatenated string
	 * @param info
	 * @return null if param is null.
	 */
	public static String toString(SipCallSession info) {
		String ret=null;
		if (info!=null) {
			StringBuilder sb=new StringBuilder();
			sb.append("callId=").append(info.getCallId());
			sb.append(", callState=").append(CallsUtils.getStringCallState(info.getCallState()));
			sb.append(", mediaStatus=").append(info.getMediaStatus());
			sb.append(", active=").append(info.isActive());
			sb.append(", afterEnded=").append(info.isAfterEnded());
			sb.append(", beforeConfirmed=").append(info.isBeforeConfirmed());
			sb.append(", incoming=").append(info.isIncoming());
			sb.append(", localHeld=").append(info.isLocalHeld());
			sb.append(", remoteHeld=").append(info.isRemoteHeld());
			sb.append(", secure=").append(info.isSecure());
			sb.append(", remoteContact=").append(info.getRemoteContact());
			ret=sb.toString();
		}
		return ret;
	}
	
	/** 문자열 바이트 길이 체크해서 문자열 잘라내기
	 * @param text 원본 문자열
	 * @param limit 제한 바이트수
	 * @return 잘린 결과문자열
	 */
	public static String abbreviate(String text, int limit) {
		int length=0;
		StringBuffer sb=new StringBuffer(limit);
		try {
			// Text that fits within limit is returned whole. Longer text is cut as soon as the
			// running euc-kr byte count passes limit-2, which leaves room for the two-dot suffix.
			// With limit 10 and 12 ASCII chars, the 9th char makes the count 9 > 8, so the result
			// is 8 chars plus "..", 10 bytes. A Hangul char counts as 2 bytes here.
			if(text.getBytes().length > limit) {
				for (char c: text.toCharArray()) {
					length+=String.valueOf(c).getBytes("euc-kr").length;
					if (length>limit-2) {
						sb.append("..");
						break;
					}
					sb.append(c);
				}
			} else {
				sb.append(text);
			}
		} catch (Exception e) {
			FdrUtil.log("cutStrBytes : " + e.toString());
			// Any failure, including a null text, yields an empty string instead of a partial cut.
			sb.setLength(0);
		}
		return sb.toString();
	}
	
	public static String toString(Cursor cursor) {
		StringBuilder sb=new StringBuilder();
		String col_name;
		String col_value;
		int col_cnt=cursor.getColumnCount();
		for(int i=0; i<col_cnt; i++) {
			if (i>0) sb.append(", ");
			
			col_name=cursor.getColumnName(i);
			col_value=cursor.getString(i);
			sb.append("[").append(col_name).append("]={").append(col_value).append("}");
		}
		return sb.toString();
	}
	
	public static String toString(ContentValues values) {
		StringBuilder sb=null;
		if (values!=null) { 
			sb=new StringBuilder();
			Set<Map.Entry<String,Object>> pair_set=values.valueSet();
			for (Map.Entry<String,Object> pair: pair_set) {
				if (sb.length()>0) sb.append(", ");
				sb.append("[").append(pair.getKey()).append("]={").append(String.valueOf(pair.getValue())).append("}");
			}
			return sb.toString();
		} else {
			return null;
		}
	}
	
	public static String toString(SipProfile account) {
		String ret=null;
		if (account!=null) {
			StringBuilder sb=new StringBuilder();
			sb.append("id=").append(account.id);
			sb.append(", acc_id=").append(account.acc_id);
			sb.append(", reg_uri=").append(account.reg_uri);
			ret=sb.toString();
		}
		return ret;
	}
	
	public static String testQuery(String query, boolean logging, SQLiteDatabase db) {
		Cursor cursor=null;
		StringBuilder sb_result=new StringBuilder();
		StringBuilder sb_tmp=null;
		int col_cnt, text_cnt=0;
		String[] query_arg=null;
		String col_name;
		String col_value;
		sb_result.append("testQuery: query=[").append(query).append("]\n")
			.append("--------------------------------------------------").append("\n");
		try {
			// No bind arguments are passed, so the query must not contain "?" placeholders.
			cursor=db.rawQuery(query, query_arg);
			sb_result.append("=> row count=").append(cursor.getCount()).append("\n\n");
			log(sb_result.toString());
			col_cnt=cursor.getColumnCount();
			sb_tmp=new StringBuilder();
			while (cursor.moveToNext()) {
				sb_tmp.setLength(0);
				sb_tmp.append("  (row=").append(++text_cnt).append(") ");
				for(int i=0; i<col_cnt; i++) {
					if (i>0) sb_tmp.append(", ");
					col_name=cursor.getColumnName(i);
					col_value=cursor.getString(i);
					sb_tmp.append("[").append(col_name).append("]={").append(col_value).append("}");
				}
				sb_tmp.append("\n\n");
				String tmp_msg=sb_tmp.toString();
				sb_result.append(tmp_msg);
				log(tmp_msg);
			}
			
			cursor.close();
		} catch (Exception e) {
			sb_result.append(e);
			log(e);
		} finally {
			// Covers the exception path, where the close() above is skipped.
			closeDb(cursor);
		}
		return sb_result.toString();
	}
	
	public static String getString(int id, Object... formatArgs) {
		return FdrManager.getAppContext().getString(id, formatArgs);
	}
	
	public static SpannableStringBuilder encodeMsg(CharSequence msg, int limitWidth) {
		SpannableStringBuilder ssb=new SpannableStringBuilder();
		// A null or blank message returns an empty builder without touching resources.
		if (msg == null || FdrUtil.isNullOrEmpty(msg.toString())) return ssb;
		try {
			// Get emoticon-chars in resources
			Context ctx=FdrManager.getAppContext();
			ArrayList<String> locales=new ArrayList<String>(Arrays.asList(
					new String[] { Locale.ENGLISH.getLanguage(), Locale.KOREAN.getLanguage() }
				));
			String myLocale=ctx.getResources().getConfiguration().locale.getLanguage();
			// The current language is removed, so the second pass only looks in the other locales'
			// emoticon arrays.
			locales.remove(myLocale);
			
			String[] emoticonArray_Def=ctx.getResources().getStringArray(R.array.emoticons);
			List<String> emoticons_Def=Arrays.asList(emoticonArray_Def);
			
			ssb=new SpannableStringBuilder(msg);
			// Matches a parenthesised token that contains no nested brackets, braces or
			// parentheses.
			Pattern p=Pattern.compile("\\([^\\(\\)\\[\\]\\{\\}]+\\)"); // standard emoticons.
			// The matcher scans a snapshot string, so replacements made in ssb during this loop do
			// not change what it finds.
			Matcher m=p.matcher(ssb.toString()); // get a matcher object
			
			while(m.find()) {
				String foundEmoticon=m.group(0);
				int emoticonIdx=emoticons_Def.indexOf(foundEmoticon);
				if (emoticonIdx>-1) {
					String emoFeeling=emoticons_Def.get(emoticonIdx);
					// Only the first occurrence of the token still left in ssb is replaced on each
					// match. Tokens that are already replaced are no longer found as text.
					int startIdx=ssb.toString().indexOf(emoFeeling);
					// The image is picked by the index within the array. This is why every
					// locale's emoticon array must list its entries in the same order as the
					// default one.
					Spanned span=Html.fromHtml("<img src=\"" + ImageHelper.getEmoticonFileName(emoticonIdx) + "\" />", ImageHelper.getImageGetter(limitWidth), null);
					ssb.replace(startIdx, startIdx + emoFeeling.length(), span);
				}
			}
			// Rescans after the first pass so that only tokens the default array did not know are
			// tried against other locales.
			m=p.matcher(ssb.toString());
			
			// Remaining matches are looked up in the other locales' emoticon arrays.
			while (m.find()) {
				for (String langHead: locales) {
					try {
						Resources res=ctx.getResources();
						// The array is looked up by the name "emoticons_" plus the language code.
						// A missing array throws, gets logged, and the next locale is tried.
						int resid_emoticon=res.getIdentifier("emoticons_"+langHead, "array", "com.miritor");
						String[] emoticonArray_This=res.getStringArray(resid_emoticon);
						List<String> emoticons_This=Arrays.asList(emoticonArray_This);
						int emoticonIdx=emoticons_This.indexOf(m.group(0));
						if (emoticonIdx>-1) {
							String emoFeeling=emoticons_This.get(emoticonIdx);
							int startIdx=ssb.toString().indexOf(emoFeeling);
							Spanned span=Html.fromHtml("<img src=\"" + ImageHelper.getEmoticonFileName(emoticonIdx) + "\" />", ImageHelper.getImageGetter(limitWidth), null);
							ssb.replace(startIdx, startIdx + emoFeeling.length(), span);
							// Stops at the first locale that knows the token, so earlier locales
							// in the list take precedence.
							break;
						}
					} catch (Exception e) {
						log(".encodeMsg : " + e);
					}
				}
			}
		} catch (Exception e) {
			log(".encodeMsg : " + e.toString());
		}
		return ssb;
	}
	
	/**
	 * Returns the number of records in a table of given db.
	 * @param db
	 * @param table
	 * @param where 	Do NOT include this keyword.
	 * @param whereArgs
	 * @return
	 */
	public static int getRowCount(SQLiteDatabase db, String table, String where, String[] whereArgs) {
	    // Only whereArgs are bound as parameters. The table name and where clause go into the SQL
	    // text exactly as given, and where must not start with "where".
	    String sql="select count(*) from "+table;
	    if (where!=null) {
	    	sql+=" where "+where;
	    }
	    int total=0;
	    Cursor cursor=null;
	    try {
		    cursor=db.rawQuery(sql, whereArgs);
		    // An empty result leaves total at 0. Exceptions from the query propagate to the caller
		    // after the cursor is closed.
		    if (cursor.moveToNext()) {
		    	total=cursor.getInt(0);
		    }
		    cursor.close();
	    } finally {
	    	closeDb(cursor);
	    }
	    return total;
	}

	public static void scanImages(Context context) {
		scanImages(context, null);
	}
	/**
	 * Scans images on external storage through the media scanner.
	 * @param context
	 * @param receiver registered for media scanner started/finished actions
	 */
	public static void scanImages(Context context, BroadcastReceiver receiver) {
		IntentFilter intentFilter=new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The "file" data scheme is needed because the scanner actions carry file URIs and would
		// not match a filter without it.
		intentFilter.addDataScheme("file");
		// A new registration is made on every call. The caller owns the receiver and must
		// unregister it.
		context.registerReceiver(receiver, intentFilter);
		// ACTION_MEDIA_MOUNTED is refused since API 19: the storage is scanned through
		// MediaScannerConnection, whose completion reaches the receiver as scanner-finished.
		android.media.MediaScannerConnection.scanFile(context, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, new android.media.MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				if (receiver != null) new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
					public void run() { receiver.onReceive(context, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED)); } });
			}
		});
	}
	
	/**
	 * @param c
	 * @param colName
	 * @return column value, or null if cursor is null or column is missing.
	 */
	public static String getColumnString(Cursor c, String colName) {
		String ret=null;
		// A missing column yields null instead of the exception getColumnIndexOrThrow would raise.
		if (c != null && c.getColumnIndex(colName) > -1) {
			ret=c.getString(c.getColumnIndex(colName));
		}
		return ret;
	}
	
	/**
	 * @param c
	 * @param colName
	 * @return
	 */
	public static int getColumnInt(Cursor c, String colName) {
		int ret=0;
		// A missing column or null cursor yields 0, so 0 cannot be told apart from a stored zero.
		if (c != null && c.getColumnIndex(colName) > -1) {
			ret=c.getInt(c.getColumnIndex(colName));
		}
		return ret;
	}
	
	/**
	 * @param c
	 * @param colName
	 * @return
	 */
	public static long getColumnLong(Cursor c, String colName) {
		long ret=0L;
		if (c != null && c.getColumnIndex(colName) > -1) {
			ret=c.getLong(c.getColumnIndex(colName));
		}
		return ret;
	}
	
	/** Share the plain text from given context.
	 * @param context
	 * @param sendStr to share
	 */
	public static void shareText(Context context, String sendStr) {
		String title=getString(R.string.Share);
		shareText(context, sendStr, title);
	}
	
	/** Share the plain text from given context.
	 * @param context
	 * @param sendStr to share
	 * @param title chooser title
	 */
	public static void shareText(Context context, String sendStr, String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Intent.EXTRA_TEXT, sendStr);
		// The text/plain type limits the chooser to apps that accept plain text.
		intent.setType("text/plain");
		context.startActivity(Intent.createChooser(intent, title));
	}
	
}
