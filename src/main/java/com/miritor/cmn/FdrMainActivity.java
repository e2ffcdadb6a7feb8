/*
 * Hosts the app's five main tabs in a TabHost, each tab running its own activity. Each tab's
 * indicator has a count badge, kept in a static list so other code can call showBadge and
 * hideBadge. onCreate builds the indicators, registers the tabs, chooses the starting tab from the
 * launch intent's extras and may open the invitation event popup. onNewIntent repeats the tab
 * choice when CHANGE_TAB is set. The static flags carry state between this activity and the rest
 * of the app: visible follows resume and pause, and justRegistered suppresses the popup once.
 */
package com.miritor.cmn;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.miritor.EventPopup;
import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.call.KeypadActivity;
import com.miritor.config.ConfigMain;
import com.miritor.friends.Friends1Activity;
import com.miritor.message.Message1Activity;
import com.miritor.message.etc.ChatManager;
import com.miritor.recent.RecentActivity;

import java.util.ArrayList;

public class FdrMainActivity extends TabActivity {
	/**
	 * Set in onCreate; both setCurrentTab overloads depend on it.
	 */
	TabHost tabHost;
	/**
	 * Indexed 0 to 4 in the same order as the addTab calls. It is cleared and refilled on every
	 * onCreate, so it holds the views of the newest instance.
	 */
	public static ArrayList<TextView> badges = new ArrayList<TextView>();
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean visible = false;
	public static boolean justRegistered = false;
	
	public static boolean hasNewNotice = false;	//그동안 캐시되었다가 여기서 처리한다.
	
	/**
	 * The launch extras, later forwarded only to the message tab.
	 */
	Bundle mExtras;
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        setContentView(R.layout.main_tabhost3);

        // Both the icons and the main_menu string array must have at least five entries, in tab
        // order.
        int[] tabIcons ={R.drawable.ico_menu1_sel,
    				R.drawable.ico_menu2_sel, R.drawable.ico_menu3_sel, R.drawable.ico_menu4_sel, R.drawable.ico_menu5_sel};
        Resources res = getResources();
        String[] tabNames = res.getStringArray(R.array.main_menu);
        final LayoutInflater inflater = getLayoutInflater();
        
        Intent intent = getIntent();
        mExtras = intent.getExtras(); 
        
        log(".onCreate : Extras=" + mExtras);
        
        tabHost = getTabHost();
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Records the selected tab's tag in FdrManager.lastMainTabId.
				if(!tabId.equals(FdrManager.lastMainTabId)) {
					FdrManager.lastMainTabId = tabId;
				}
			}
        });
        
        ColorStateList csl = null;
        try {
        	XmlResourceParser xpp = res.getXml(R.color.color_menu_sel);
        	csl = ColorStateList.createFromXml(res, xpp);
        } catch(Exception e) {
        	FdrUtil.log(e);
        }
        
        badges.clear();
        View[] vTabs = new View[5];
        Button btnTab = null;
        for(int i=0; i<5; i++) {
        	vTabs[i] = inflater.inflate(R.layout.main_tab, null);
        	btnTab = (Button)vTabs[i].findViewById(R.id.btnTab);
        	btnTab.setBackgroundResource(R.drawable.shape_menu_bg_sel);
        	btnTab.setCompoundDrawablesWithIntrinsicBounds(0, tabIcons[i], 0, 0);
        	btnTab.setText(tabNames[i]);
        	btnTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
        	// setPadding takes pixels, while the text size above is in dip.
        	btnTab.setPadding(0, 9, 0, 9);
        	
        	if(csl != null)
        		btnTab.setTextColor(csl);
     
        	badges.add((TextView)vTabs[i].findViewById(R.id.txtCount));
        	// Called inside the loop, so it runs once per tab, each time after that tab's badge
        	// has joined the list.
        	ChatManager.updateMsgNewCount(this);
        }
        setDefaultTab(FdrConst.MAIN_TAB_ID_FRIENDS);
        // Tags are parsed as integers in addTab, so each MAIN_TAB_ID constant must be a numeric
        // string. The order of these calls fixes each tab's index. Only the friends tab receives a
        // titlebar button index, 0.
        addTab(tabHost, FdrConst.MAIN_TAB_ID_RECENT, vTabs[0], RecentActivity.class);
        addTab(tabHost, FdrConst.MAIN_TAB_ID_FRIENDS, vTabs[1], Friends1Activity.class, 0);
        addTab(tabHost, FdrConst.MAIN_TAB_ID_KEYPAD, vTabs[2], KeypadActivity.class);
        addTab(tabHost, FdrConst.MAIN_TAB_ID_MESSAGE, vTabs[3], Message1Activity.class);
        addTab(tabHost, FdrConst.MAIN_TAB_ID_CONFIG, vTabs[4], ConfigMain.class);
        
        // With no MAIN_TAB_IDX extra the index defaults to 1, the friends tab added second.
        setCurrentTab(intent);
        
        //초대받았을때 프로모션안내화면 - 팝업
        log(".onCreate : justRegistered=" + justRegistered + ", hasEvent=" + (FdrApplication.invitationEvent != null) + ", connected=" + FdrUtil.isConnected() + ", popupDisabled=" + (FdrApplication.invitationEvent != null && FdrApplication.invitationEvent.popupDisabled));
        
        // The popup needs all of these: not just registered, connected, an event present, its
        // popup not disabled and a non-empty url.
        if(!justRegistered && FdrUtil.isConnected() && FdrApplication.invitationEvent != null && !FdrApplication.invitationEvent.popupDisabled && !FdrUtil.isNullOrEmpty(FdrApplication.invitationEvent.url)) {
        	Intent event = new Intent(this, EventPopup.class);
        	startActivity(event);
        }
        
        // Cleared here, so only the first creation after registration skips the popup.
        justRegistered = false;
        
        if(hasNewNotice) {
        	// Index 4 is the fifth tab added, the ConfigMain tab.
        	showBadge(4, "N");
        }
        
        
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
    	log(".onNewIntent");
    	
		// Stored so that later getIntent calls return this intent.
		setIntent(intent);
		
		// Without CHANGE_TAB the new intent is kept but the tab stays as it is.
		boolean changeTab = intent.getBooleanExtra("CHANGE_TAB", false);
		if(changeTab) {
			setCurrentTab(intent);
		}
		
		super.onNewIntent(intent);
	}
    
	@Override
    public void onResume() {
    	super.onResume();
    	visible = true;
    	
    	log(".onResume");
    }
	
	@Override
    public void onPause() {
    	super.onPause();
    	visible = false;
    	
    	log(".onPause");
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		log(".onDestroy");
		
		FdrApplication.finishFlag = false;
	}
    
    /**
     * A negative mainTabIdx does nothing. The titlebar click happens only when the selected tab's
     * content is an AFdrTitlebarActivity. For example, MAIN_TAB_IDX 3 with
     * TITLEBAR_MAIN_BUTTON_IDX 1 selects the message tab and then clicks its titlebar button 1.
     */
    private void setCurrentTab(int mainTabIdx, int titlebarMainButtonIdx) {
    	log(".setCurrentTab : mainTabIdx=" + mainTabIdx + ", titlebarMainButtonIdx=" + titlebarMainButtonIdx);
    	
    	if(mainTabIdx >= 0) {
    		tabHost.setCurrentTab(mainTabIdx);
    		
    		if(titlebarMainButtonIdx >= 0) {
    			Context context = tabHost.getCurrentView().getContext();
    			if(context instanceof AFdrTitlebarActivity) {
    				AFdrTitlebarActivity titlebarActivity = (AFdrTitlebarActivity)context;
    				titlebarActivity.performTitlebarMainButtonClick(titlebarMainButtonIdx);
    			}
    		}
    	}    	
    }
    
    private void setCurrentTab(Intent intent) {
    	int mainTabIdx = intent.getIntExtra("MAIN_TAB_IDX", 1);
    	int titlebarMainButtonIdx = intent.getIntExtra("TITLEBAR_MAIN_BUTTON_IDX", -1);
    	
    	setCurrentTab(mainTabIdx, titlebarMainButtonIdx);
    }
    
    /**
     * A titlebarMainButtonIdx of -1 leaves the extra out. The tag "3" passes the launch extras on
     * to the message tab. The tag "2" adds FLAG_ACTIVITY_CLEAR_TOP for the keypad. A non-numeric
     * tag makes Integer.parseInt throw.
     */
    private void addTab(TabHost tabHost, String tabTag, View vTab, Class<? extends Activity> activityClass, int titlebarMainButtonIdx) {
    	TabSpec spec = tabHost.newTabSpec(tabTag);
        Intent intent = new Intent(this, activityClass);
        
        if(titlebarMainButtonIdx > -1) {
        	intent.putExtra("TITLEBAR_MAIN_BUTTON_IDX", titlebarMainButtonIdx);
        }

        //메시지 탭에는 mExtras를 넘긴다
        if(Integer.parseInt(tabTag) == 3) { //MESSAGE TAB
	        if (mExtras != null) {
	        	intent.putExtras(mExtras);
	        } 
        } else if(Integer.parseInt(tabTag) == 2) { //Keypad
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        
        spec.setContent(intent);
        spec.setIndicator(vTab);
        tabHost.addTab(spec);
    }
    /**
     * Same as the overload above, with no titlebar button index.
     */
    private void addTab(TabHost tabHost, String tabTag, View vTab, Class<? extends Activity> activityClass) {
    	addTab(tabHost, tabTag, vTab, activityClass, -1);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		log(".onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		// Back is passed to FdrUtil.exitWithoutConfirm instead of the default TabActivity
		// handling.
		FdrUtil.exitWithoutConfirm(this);
	}
	
	
	/**
	 * Callers pass strings that begin with ".", so messages read like "FdrMainActivity.onResume".
	 */
	protected static void log(String s) {
		FdrUtil.log("FdrMainActivity" + s); 
	}
	

	/**
	 * Does nothing when the tab index is not in badges, for example before onCreate has run.
	 * newCount is shown through its toString. For tab 3, when Message1Activity.reloadable is set,
	 * it also asks FdrManager.goToFdrMain to open tab 3 with true.
	 */
	public static void showBadge(int tab, Object newCount) {
		if(badges.size() > tab) {
			badges.get(tab).setText(newCount.toString());
			badges.get(tab).setVisibility(View.VISIBLE);
			
			if(tab == 3) {
				if(Message1Activity.reloadable) {	//채팅창에 있으면 그 창을 다시 로드
					FdrManager.goToFdrMain(FdrApplication.appContext, tab, true);
				}
			}
		}
	}
	
	/**
	 * GONE takes the badge out of the layout, and the same range check as showBadge applies.
	 */
	public static void hideBadge(int tab) {
		if(badges.size() > tab) {
			badges.get(tab).setVisibility(View.GONE);
		}
	}
	
	
    
}
