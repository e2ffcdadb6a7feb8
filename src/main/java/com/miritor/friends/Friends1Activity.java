/*
 * Shows the user's contacts and friends in three tabs, read from a local SQLite view and filtered
 * by a search keyword. loadListFromDbAsync builds the SQL with getFriendsSql or getFriendsMainSql
 * and runs it on an AsyncTask. It then hands the one cursor to both FriendListAdapter and
 * ScrollIndexHandler. ContactsManager callbacks reload the list when the UI is ready, or set flags
 * that onResume and checkDbAndLoadList act on later. Nothing is listed until the user approves
 * contact sync, and menu items switch rows into a checkbox mode whose picks are kept in mapCheck
 * and sent on OK.
 */
package com.miritor.friends;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.call.CallManager;
import com.miritor.cmn.AFdrTitlebarActivity;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrConst;
import com.miritor.cmn.FdrContact;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.FdrOption;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.SafeClass;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.friends.etc.FriendListCursorHelper;
import com.miritor.friends.etc.FriendListSectionIndexer;
import com.miritor.friends.etc.FriendsConst;
import com.miritor.message.MessageAttach;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the listener for title-bar tab clicks and for each ContactsManager callback it
 * implements; the two change listeners are registered in onCreate and removed in onDestroy.
 */
public class Friends1Activity extends AFdrTitlebarActivity
														implements 
														AFdrTitlebarActivity.OnClickTitlebarMainButtonListener, 
														ContactsManager.OnFriendsDbChangeListener, 
														ContactsManager.OnContactsChangeListener, 
														ContactsManager.IOnDeleteListener, 
														ContactsManager.IOnBlockListener, 
														ContactsManager.IOnFavoriteListener
{
    
	private static final String THIS_FILE = "Friends1Activity";
	/**
	 * Tab index selected on a resume when no tab has been clicked yet; index 0 is the first title
	 * given to setTitlebarMainButton and the tab whose query keeps only rows with an fdr_id.
	 */
	public static final int DEFAULT_MAIN_BUTTON_INDEX = 0;
	/**
	 * Passed to toArray only to give the result its element type; with at least one key, which
	 * ok_listener checks first, toArray returns a new array.
	 */
	private static final ContactsManager.IdPair[] EMPTY_ID_PAIR_ARRAY = new ContactsManager.IdPair[]{};
	
	
	/**
	 * menuEnabled and checkboxEnabled are flipped together by showCheckBoxes and hideCheckBoxes:
	 * normal mode has menus on and checkboxes off, selection mode the reverse.
	 */
	boolean menuEnabled = true;
	boolean checkboxEnabled = false;
	/**
	 * Menu item id that opened selection mode, or 0 outside it; bindView and ok_listener branch on
	 * it.
	 */
	int selectedMenuId  = 0;
	/**
	 * Rows toggled in selection mode, keyed by id pair; a key is present after an odd number of
	 * clicks on that row's checkbox, and only the key set is used on OK.
	 */
	HashMap<ContactsManager.IdPair, Boolean> mapCheck = new HashMap<ContactsManager.IdPair, Boolean>();
	ListView			friend_list;
	LinearLayout		list_scroll_index;
	TextView			scroll_index_char;
	ScrollIndexHandler	scroll_index_handler;
	FriendListAdapter	friend_list_adapter;
	boolean firstLoad = true;
	Context mContext;
	ViewGroup layNotExist;
	ViewGroup layExist;
	EditText	edtKeyword;
	Button		btnOk;
	Button		btnInviteAll;
	LinearLayout	layInviteAll;
	Button		btnRecommandFriend;
	
	/**
	 * Cached copy of ContactsManager's sync-consent state; loads and reloads here run only while
	 * it is CONFIRM_STATE_CONTACTS_SYNC_YES.
	 */
	int confirmStateContactSync;
	/**
	 * Set by the change callbacks while readyUi is false and cleared in checkDbAndLoadList, so a
	 * change seen in the background still causes a reload on the next resume.
	 */
	boolean dbChangedInBackground = false;
	boolean contactsChangedInBackground = false;
	/**
	 * Becomes true on the first tab click made while sync is approved and is never reset; until
	 * then each approved onResume selects the default tab.
	 */
	boolean clickedTitlebar = false;
    
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends0_1);
        // Titles are passed in index order 0, 1, 2, the indexes getFriendsSql and
        // onPrepareOptionsMenu treat as friends with an fdr_id, all rows, and favorites.
        setTitlebarMainButton(
        	FdrUtil.getString(R.string.CONTACTS_TAB_MIRITOR),
        	FdrUtil.getString(R.string.CONTACTS_TAB_ALL),
        	FdrUtil.getString(R.string.CONTACTS_TAB_FAVORITE),
        	this
        );
        
        layNotExist = (ViewGroup)findViewById(R.id.layNotExist);
        layExist = (ViewGroup)findViewById(R.id.layExist);
        
        
        edtKeyword		= (EditText) findViewById(R.id.edtFilter);
        edtKeyword.addTextChangedListener(keyword_watcher);
        
        btnOk = (Button)findViewById(R.id.btnOk);
        btnInviteAll = (Button)findViewById(R.id.btnInviteAll); 
        layInviteAll = (LinearLayout)findViewById(R.id.layInviteAll); 
        Button btnCancel = (Button)findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(ok_listener);
        btnCancel.setOnClickListener(cancel_listener);
        
        
        
        // The adapter starts with no cursor; rows appear only after changeCursor receives a query
        // result.
        friend_list_adapter		= new FriendListAdapter(this, null);
    	friend_list				= (ListView) findViewById(R.id.friend_index_list);
    	friend_list.setAdapter(friend_list_adapter);
    	list_scroll_index		= (LinearLayout) findViewById(R.id.friend_index_scroll);
    	scroll_index_char		= (TextView) findViewById(R.id.friend_index_char);
    	// Must come after setAdapter, because ScrollIndexHandler takes its adapter from
    	// friend_list when it is built; both later receive the same cursor through changeCursor.
    	scroll_index_handler	= new ScrollIndexHandler(this, list_scroll_index, scroll_index_char, friend_list, null);
    	friend_list.setOnScrollListener(scroll_index_handler);
    	
    	
    	Button btnSyncFriends = (Button)findViewById(R.id.btnSyncFriends);
    	btnSyncFriends.setOnClickListener(
    		new View.OnClickListener() 
    		{
    		    public void onClick(View v) 
    		    {
    		      	confirmSyncFriends();
    		    }
    		}
    	);
    	
    	btnRecommandFriend = (Button)findViewById(R.id.btnRecommandFriend);
    	btnRecommandFriend.setOnClickListener(
    		new View.OnClickListener() 
    		{
    		    public void onClick(View v) 
    		    {
    		    	startActivity(new Intent(mContext, FriendSearch1.class));
		        }
    		}
    	);

	    	btnInviteAll.setOnClickListener(
	    		new View.OnClickListener() 
	    		{
	    		    public void onClick(View v) 
	    		    {
	    		    	Intent intent = new Intent(Friends1Activity.this, Invitation.class);
	    				startActivityForResult(intent, 7);
			        }
	    		}
	    	);
        
    	
        // The click listeners above read mContext only when clicked, so setting it after creating
        // them is enough.
        mContext = this;
        
        ContactsManager.registerOnFriendsDbChangeListener(this);
        ContactsManager.registerOnContactsChangeListener(this);

        
        // existIsNew is static, so the is_new count query runs only until some instance finds new
        // rows.
        if(ContactsManager.existIsNew == false)
        {
            SQLiteDatabase rDb = getReadableDatabase();
            checkIsNewOnce(rDb);
        }
        
        // initViews either shows the list area or, when the state is NONE, also opens the consent
        // dialog.
        confirmStateContactSync = ContactsManager.getConfirmStateContactSync();
        
        initViews(confirmStateContactSync);
    }
    
    /**
     * Called when a new intent is delivered to this activity
     **/
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Stores the new intent so later getIntent calls return it instead of the one that started
        // the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() 
	{
		super.onResume();
		
		FdrUtil.logw("Friends1Activity.onResume : confirmStateContactSync=" + confirmStateContactSync + 
				", existIsNew=" + ContactsManager.existIsNew +
				", lastMainTabId=" + FdrManager.lastMainTabId +
				", clickedTitlebar=" + clickedTitlebar +
				", dbChangedInBackground=" + dbChangedInBackground +
				", contactsChangedInBackground=" + contactsChangedInBackground +
				", ContactsManager.contactsChangedInStop=" + ContactsManager.contactsChangedInStop);
		// While sync is not approved, resuming leaves the list and buttons untouched.
		if (confirmStateContactSync == FriendsConst.CONFIRM_STATE_CONTACTS_SYNC_YES)
		{
            if(ContactsManager.existIsNew == true)
            {
            	// is_new marks are cleared when the user arrives from another main tab; returning
            	// with the friends tab last keeps them. clearAllIsNew notifies a change only when
            	// rows were updated.
            	if ( FdrManager.lastMainTabId == null || !FdrManager.lastMainTabId.equals(FdrConst.MAIN_TAB_ID_FRIENDS))
            	{
                    SQLiteDatabase wDb = getWritableDatabase();
                    clearAllIsNew(wDb);
                    ContactsManager.existIsNew = false;
            	}
            }
			// Before any tab click the default tab is selected, which is expected to run the first
			// load; after that, a reload happens only when one of the change flags is set.
			if(clickedTitlebar == false)
			{
				FdrUtil.logw("Friends1Activity.onResume: clickedTitlebar=false");
				performTitlebarMainButtonClick(DEFAULT_MAIN_BUTTON_INDEX);
			}
			else if (dbChangedInBackground || contactsChangedInBackground || ContactsManager.contactsChangedInStop)
			{
				FdrUtil.logw("Friends1Activity.onResume: dbChangedInBackground=" + dbChangedInBackground + ", contactsChangedInBackground=" + contactsChangedInBackground + ", ContactsManager.contactsChangedInStop=" + ContactsManager.contactsChangedInStop);
	            SQLiteDatabase rDb = getReadableDatabase();
				checkDbAndLoadList(rDb);
			}
			// Runs on each approved resume whether or not the list was reloaded.
			ContactsManager.checkServerChangedAsync();
			updateBtnRecommandFriend();
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		
	}
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
		
		// Pairs with the registrations in onCreate so ContactsManager stops calling into this
		// destroyed activity.
		ContactsManager.unregisterFriendsDbChangeListener(this); 
		ContactsManager.unregisterContactsChangeListener(this);
		// Both holders get a null cursor: the adapter's superclass closes its previous cursor and
		// ScrollIndexHandler closes its own reference. Errors are ignored so teardown continues.
		if(friend_list_adapter != null) try{ friend_list_adapter.releaseCursor(); } catch(Exception ignore) {}
		if(scroll_index_handler != null) try{ scroll_index_handler.releaseCursor(); } catch(Exception ignore) {}
	}
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 7 is the Invitation screen and 3 is FriendInfo; a successful return from either
		// reloads so invite and friend state are redrawn. Request 1, the contact editor, does not
		// reload here.
		if((requestCode == 7 || requestCode == 3) && resultCode == RESULT_OK)
		{
			loadListFromDbAsync();
		}
	}
    
    private void checkIsNewOnce(SQLiteDatabase rDb) 
    {
    	//check exist IsNew
    	Cursor cursor = null;
        int cnt = 0;
    	try
    	{
    		// Counts rows with flag 0 or 1 still marked new, the same flag filter used by
    		// clearAllIsNew and the list queries.
    		cursor = rDb.rawQuery("select count(*) from fdr_friends where flag in (0, 1) and is_new=1", null);
    		if (cursor.moveToNext())
    		{
    			cnt = cursor.getInt(0);
    		}
    		cursor.close();
    	}
    	finally
    	{
    		FdrUtil.closeDb(cursor);
    	}
    	// Only ever raises the static flag; onResume lowers it after clearAllIsNew.
    	if(cnt > 0 && ContactsManager.existIsNew == false)
    	{
    	    ContactsManager.existIsNew = true;
    	}
    }
    private void clearAllIsNew(SQLiteDatabase wDb) 
    {
    	FdrUtil.log("Friends1Activity.clearIsNew");
    	
	    ContentValues cv = new ContentValues();
	    cv.put("is_new", 0);
	    // Updates only rows still marked new, so rowcnt is 0 when none were marked and no change
	    // notification is sent.
	    final int rowcnt = wDb.update("fdr_friends", cv, "flag in (0, 1) and is_new = 1", null);
		if(rowcnt > 0)
		{
            ContactsManager.notifyFriendsDbChanged("Friends1Activity.clearIsNew");
		}
    }
    
    
    
    /**
     * Switches between the list layout and the not-synced layout. Only the NONE state opens the
     * consent dialog on its own; NO shows the not-synced layout, whose sync button opens it again.
     */
    private void initViews(int confirm_state_sync_friends) 
    {
    	if (confirm_state_sync_friends == FriendsConst.CONFIRM_STATE_CONTACTS_SYNC_YES)
    	{
    		FdrUtil.switchVisibility(layExist, true);
    		FdrUtil.switchVisibility(layNotExist, false);    		
    	}
    	else
    	{
    		FdrUtil.switchVisibility(layNotExist, true);
    		FdrUtil.switchVisibility(layExist, false);
    		if (confirm_state_sync_friends == FriendsConst.CONFIRM_STATE_CONTACTS_SYNC_NONE)
    		{
    			confirmSyncFriends();
    		}
    	}
	}
    private void confirmSyncFriends() 
	{
		new SafeClass.AlertDialogBuilder2(this).setTitle(FdrUtil.getString(R.string.Confirm))
			.setMessage(FdrUtil.getString(R.string.PROCESS_MSG_USE_CONTACTS_AUTHORIZE))
			.setPositiveButton(FdrUtil.getString(R.string.Approval), new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int which) 
			    {
			    	// Approval stores YES, shows the list layout and runs onResume's approved path
			    	// at once, so the default tab loads without waiting for a real resume.
			    	confirmStateContactSync = ContactsManager.setConfirmStateContactSync(FriendsConst.CONFIRM_STATE_CONTACTS_SYNC_YES);
			    	initViews(confirmStateContactSync);
			    	onResume();
				}
			})
			.setNegativeButton(FdrUtil.getString(R.string.Disapproval), new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int which) 
			    {
			    	// Refusal only stores NO; the not-synced layout stays shown.
			    	confirmStateContactSync = ContactsManager.setConfirmStateContactSync(FriendsConst.CONFIRM_STATE_CONTACTS_SYNC_NO);
				}
			})
			.show();
	}
    
    
    @Override
    public void onClickTitlebarMainButton(View view, int btnIndex)
    { 
    	FdrUtil.log("Friends1Activity.onClickTitlebarMainButton: confirmStateContactSync=" + confirmStateContactSync + ", clickedTitlebar=" + clickedTitlebar);
		// Tab clicks do nothing until sync is approved.
		if (confirmStateContactSync == FriendsConst.CONFIRM_STATE_CONTACTS_SYNC_YES)
		{
			if(clickedTitlebar == false) 
			{
				clickedTitlebar = true;
			}
			
			// Switching tabs always leaves selection mode and drops any checked rows, since each
			// tab has its own menu.
			hideCheckBoxes(false);
            SQLiteDatabase rDb = getReadableDatabase();
            checkDbAndLoadList(rDb);
		}
    }
    
    
    private void loadListFromDbAsync() 
    {
    	FdrUtil.log("Friends1Activity.loadListFromDbAsync");
    	
    	// Tab index, trimmed keyword and database are read here on the calling thread and handed
    	// to the task as params, so the background code reads no views.
    	final int btnIdx = this.titlebarMainButtonIdx;
    	final String keyword = edtKeyword.getText().toString().trim();
    	final SQLiteDatabase rDb = getReadableDatabase();
    	
    	// 일괄 초대 버튼 표시 여부
    	boolean blnInviteAll = false;
    	// The invite-all check runs synchronously before the task starts; with no invitation event
    	// the button is just hidden.
    	if(FdrApplication.invitationEvent != null )
    	{
    		Cursor inviteCursor = null;
    		try
    		{
	    		inviteCursor = rDb.rawQuery(Invitation.getInviteAllCountQuery(), null);
		    	if (inviteCursor.moveToNext())
		    	{
		    		if (inviteCursor.getInt(0) > 0)
		    			blnInviteAll = true;
		    		log(".loadListFromDbAsync : inviteAll=" + inviteCursor.getInt(0));
		    	}
		    	if (btnInviteAll != null)
		    	{
		    		// Shown only when the invite-all count query finds at least one contact and
		    		// the event status is neither 1 nor 3.
		    		if (FdrApplication.invitationEvent != null && FdrApplication.invitationEvent.status != 1 && FdrApplication.invitationEvent.status != 3 && blnInviteAll)
		    		{
		    			FdrUtil.switchVisibility(btnInviteAll, true);
		    		}
		    		else
		    		{
		    			FdrUtil.switchVisibility(btnInviteAll, false);
		    		}
		    	}
		    	inviteCursor.close();
    		}
    		finally
    		{
    			FdrUtil.closeDb(inviteCursor);
    		}
    	}
    	else
    	{
    		btnInviteAll.setVisibility(View.GONE);
    	}
    	
    	
    	new AsyncTask<Object, Void, Cursor>()
    	{	
			@Override
			protected Cursor doInBackground(Object... params)
			{
		        Cursor cursor = null;
		        final int btnIdx = (Integer)params[0];
		        String keyword = (String)params[1];
		        SQLiteDatabase rDb = (SQLiteDatabase)params[2];
		    	// existIsNew is read when the task runs. With new rows the unordered main SQL goes
		    	// to queryForIsNew; otherwise getFriendsSql's ordered SQL goes to query.
		    	if(ContactsManager.existIsNew == true)
		    	{
	                String mainSql = getFriendsMainSql(btnIdx, keyword);
	                if(mainSql != null)
	                {
	        			cursor = FriendListCursorHelper.queryForIsNew(rDb, mainSql, null, "display_name");
	                }
	                else
	                {
	                    FdrUtil.logw("Friends1Activity.loadListFromDbAsync-1: mainSql=null, btnIdx=" + btnIdx);
	                }
		    	}
		    	else
		    	{
	                final String sql = getFriendsSql(btnIdx, keyword);
	                if(sql != null)
	                {
	        			cursor = FriendListCursorHelper.query(rDb, sql, null, "display_name");
	                }
	                else
	                {
	                    FdrUtil.logw("Friends1Activity.loadListFromDbAsync-2: sql=null, btnIdx=" + btnIdx);
	                }
		    	}
				// A tab index outside 0 to 2 gives null SQL and so a null cursor.
				return cursor;
			}
			protected void onPostExecute(final Cursor result)
			{
				// onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
				// straight away; a null result leaves the current rows on screen.
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		                if (result != null)
		                {
		                    changeCursor(result);
		                }
		            }
		        });
			}
		}.execute(btnIdx, keyword, rDb);
    }
    /**
     * Builds the list query for tab btnIdx: every tab keeps unblocked rows with flag 0 or 1; tab 0
     * adds fdr_id is not null, tab 1 adds nothing, tab 2 adds is_favor = 1, and any other index
     * returns null.
     */
    private String getFriendsSql(int btnIdx, String keyword)
    {
    	StringBuilder sb = new StringBuilder();
        String inviteQuery;
    	if(FdrApplication.invitationEvent != null )
    	{ 
    		// a_cnt counts the contact's numbers with no fdr_id that start with 01 or 821. i_cnt
    		// counts the same numbers, but it is 0 whenever any number of that contact has an
    		// fdr_invite row dated after minTimeStamp, which is now minus the event's expiration
    		// period.
    		long minTimeStamp = System.currentTimeMillis() - FdrApplication.invitationEvent.getExpirationMillis();
    		// 전화번호 앞자리별 카운트
    		inviteQuery = ", (select count(*) from fdr_contacts_phone p where fdr_id is null and p.contact_id = c.contact_id and (number like '01%' or number like '821%')) as a_cnt"
    				+  ", (select count(*) from fdr_contacts_phone p where fdr_id is null and p.contact_id = c.contact_id and (number like '01%' or number like '821%') and not exists (select * from fdr_contacts_phone a join fdr_invite b " 
    				+ "on a.number = b.number where a.contact_id = p.contact_id and b.invite_date > " + minTimeStamp + ")) as i_cnt";	
    	}
    	else	
    	{	
    		// Without an event both counts are the constant 0, so bindView keeps every invite
    		// button hidden.
    		inviteQuery = ", 0 as a_cnt,  0 as i_cnt";	
    	}
        final String query = "select *, rowid as _id" + inviteQuery + " from vw_fdr_contacts_list c where is_block = 0 and flag in (0, 1) ";
        if(btnIdx == 0)
        {
            sb.append(query);
            sb.append(" and fdr_id is not null ");
    	}
    	else if(btnIdx == 1)
        {
            sb.append(query);
    	}
        else if(btnIdx == 2)
    	{
            sb.append(query);
            sb.append(" and is_favor = 1");
    	}
    	else
    	{
    		return null;
    	}
    	
        // Example: tab 2 with keyword O'Neil appends and is_favor = 1 and (display_name like
        // '%O''Neil%' or number like '%O''Neil%'), then the order-by clause.
        if(keyword.length() > 0)
        {
            // quotes are doubled so the keyword stays inside the SQL literal
            String escapedKeyword = keyword.replace("'", "''");
            sb.append(" and (");
            sb.append("display_name like '%");
            sb.append(escapedKeyword);
            sb.append("%'");
            sb.append(" or");
            sb.append(" number like '%");
            sb.append(escapedKeyword);
            sb.append("%')");
        }
        // Only this variant adds ContactsManager's ordering; getFriendsMainSql leaves it off.
        sb.append(ContactsManager.getOrderByClause("display_name"));
        
        return sb.toString();
    }
    /**
     * Same query as getFriendsSql, with the same tab rules and keyword filter but no trailing
     * order-by clause; it is used while existIsNew is true and passed to queryForIsNew.
     */
    private String getFriendsMainSql(int btnIdx, String keyword)
    {
    	StringBuilder sb = new StringBuilder();
        String inviteQuery;
    	if(FdrApplication.invitationEvent != null )
    	{ 
    		long minTimeStamp = System.currentTimeMillis() - FdrApplication.invitationEvent.getExpirationMillis();
    		inviteQuery = ", (select count(*) from fdr_contacts_phone p where fdr_id is null and p.contact_id = c.contact_id and (number like '01%' or number like '821%')) as a_cnt"
    				+  ", (select count(*) from fdr_contacts_phone p where fdr_id is null and p.contact_id = c.contact_id and (number like '01%' or number like '821%') and not exists (select * from fdr_contacts_phone a join fdr_invite b " 
    				+ "on a.number = b.number where a.contact_id = p.contact_id and b.invite_date > " + minTimeStamp + ")) as i_cnt";	
    	}
    	else	
    	{	
    		inviteQuery = ", 0 as a_cnt,  0 as i_cnt";	
    	}
        final String query = "select *, rowid as _id" + inviteQuery + " from vw_fdr_contacts_list c where is_block = 0 and flag in (0, 1) ";
        if(btnIdx == 0)
        {
            sb.append(query);
            sb.append(" and fdr_id is not null ");
    	}
    	else if(btnIdx == 1)
        {
            sb.append(query);
    	}
        else if(btnIdx == 2)
    	{
            sb.append(query);
            sb.append(" and is_favor = 1");
    	}
    	else
    	{
    		return null;
    	}
    	
        if(keyword.length() > 0)
        {
            // quotes are doubled so the keyword stays inside the SQL literal
            String escapedKeyword = keyword.replace("'", "''");
            sb.append(" and (");
            sb.append("display_name like '%");
            sb.append(escapedKeyword);
            sb.append("%'");
            sb.append(" or");
            sb.append(" number like '%");
            sb.append(escapedKeyword);
            sb.append("%')");
        }
        
        return sb.toString();
    }
    
    
    /**
     * The same cursor goes to both holders, so the rows and the scroll index titles come from one
     * query result.
     */
    private void changeCursor(Cursor cursor)
    {
    	friend_list_adapter.changeCursor(cursor);
    	scroll_index_handler.changeCursor(cursor);
    }
    
    /**
     * Decides whether to load now or hand off to a background job. The first call checks that
     * there is anything to show, and a contacts change takes priority over a plain reload.
     */
    private void checkDbAndLoadList(SQLiteDatabase rDb) 
    {
    	FdrUtil.logw("Friends1Activity.checkDbAndLoadList: firstLoad=" + firstLoad + ", contactsChangedInBackground=" + contactsChangedInBackground + ", dbChangedInBackground=" + dbChangedInBackground + ", ContactsManager.contactsChangedInStop=" + ContactsManager.contactsChangedInStop);
    	if(firstLoad == true)
		{
		    firstLoad = false;
            // Checked only once per activity instance, because firstLoad is cleared just before.
            final boolean hasContactFriend = ContactsManager.hasContactFriend(rDb);
    		FdrUtil.logw("Friends1Activity.checkDbAndLoadList: hasContactFriend=" + hasContactFriend);
            if(!hasContactFriend) // nothing to display
			{
				// With nothing to show, a rebuild is started and both flags are dropped without
				// loading; the list is filled only by a later change callback or tab click.
				ContactsManager.rebuildFriendsDbAsync(false);
				if (contactsChangedInBackground) 
				{
					contactsChangedInBackground = false;
				}
				if (dbChangedInBackground) 
				{
					dbChangedInBackground = false;
				}
				return;
			}
		}
    	FdrUtil.logw("Friends1Activity.checkDbAndLoadList: contactsChangedInBackground=" + contactsChangedInBackground + ", ContactsManager.contactsChangedInStop=" + ContactsManager.contactsChangedInStop);
		// A contacts change, seen by this activity or recorded by ContactsManager while stopped,
		// starts a sync with the contacts instead of a direct load, and both flags are cleared
		// once it has started.
		if (contactsChangedInBackground || ContactsManager.contactsChangedInStop) 
		{
			ContactsManager.notifyFriendsDbChanged("Friends1Activity.checkDbAndLoadList: prevent empty list & delaying load");
    		ContactsManager.syncFriendsDbWithContactsAsync();
			if (contactsChangedInBackground)
			{
				contactsChangedInBackground = false;
			}
			if(ContactsManager.contactsChangedInStop)
			{
				ContactsManager.contactsChangedInStop = false;
			}
			return;
		}
		// Plain path: load the list, then clear the db-changed flag.
		loadListFromDbAsync();
		if (dbChangedInBackground)
		{
			dbChangedInBackground = false;
		}
    }
    
    /**
     * Enters selection mode for the chosen menu item. Rows read checkboxEnabled and selectedMenuId
     * in bindView, so each row shows the mode when it is next bound.
     */
    void showCheckBoxes() {
		LinearLayout bottom = (LinearLayout) findViewById(R.id.friend_select_bottom);
		bottom.setVisibility(View.VISIBLE);

		FdrUtil.log("Friends1Activity.showCheckBoxes: selectedMenuId=" + selectedMenuIdToString(selectedMenuId));
		// Delete mode hides OK because each row shows its own delete button instead.
		if (selectedMenuId == R.id.mnuDelete) {
			btnOk.setVisibility(View.GONE);
		}
		else {
			btnOk.setVisibility(View.VISIBLE);
		}
		menuEnabled		= false;
		checkboxEnabled	= true;
		// The OK label follows the mode: cancel-favorite, block, or add-favorite for any other id,
		// which covers mnuAddFavor.
		if (selectedMenuId == R.id.mnuCancelFavor) {
			btnOk.setText(R.string.PROFILE_DETAIL_BTN_CANCEL_FAVORITE);
		}
		else if (selectedMenuId == R.id.mnuBlock) {
			btnOk.setText(R.string.CONTACTS_PERSON_BTN_BLOCK);
		}
		else {
			btnOk.setText(R.string.CONTACTS_BTN_ADD_FAVORITE);
		}
	}

	/**
	 * Leaves selection mode: hides the bottom bar, turns menus back on, and clears both the
	 * selection and the menu id.
	 */
	void hideCheckBoxes(boolean saved) 
	{
		LinearLayout bottom = (LinearLayout) findViewById(R.id.friend_select_bottom);

		bottom.setVisibility(View.GONE);

		menuEnabled = true;
		checkboxEnabled = false;
		mapCheck.clear();
		selectedMenuId = 0;
	}
	View.OnClickListener cancel_listener = new View.OnClickListener() 
	{
    	@Override
		public void onClick(View view) 
    	{
			hideCheckBoxes(false);
    	}
	};
	View.OnClickListener ok_listener = new View.OnClickListener() 
	{
		public void onClick(View view) 
		{
			// At least one toggled row is needed; with none, an alert asks the user to choose.
			if (mapCheck.size() < 1) 
			{
				alert(R.string.MSG_CHOOSE_ACCOUNTS);				
			}
			else 
			{
				ContactsManager.IdPair[] idPairs = mapCheck.keySet().toArray(EMPTY_ID_PAIR_ARRAY);
				// Block mode blocks each selected pair; otherwise favorites are added for
				// mnuAddFavor and removed for mnuCancelFavor. Delete mode never gets here because
				// its OK is hidden. Both async calls report back through onBlock or onFavorite,
				// which leave selection mode.
				if (selectedMenuId == R.id.mnuBlock)
				{
					ContactsManager.blockFriendAsync(idPairs, true, Friends1Activity.this); 
				}
				else 
				{
					FdrUtil.log("Friends1Activity.ok_listener: selectedMenuId=" + selectedMenuIdToString(selectedMenuId));
					boolean isFavoriteToAdd = (selectedMenuId == R.id.mnuAddFavor);
					ContactsManager.favoriteContactAsync(idPairs, isFavoriteToAdd, Friends1Activity.this);
				}
			}
		}
	};
    View.OnClickListener photo_listener = new View.OnClickListener() 
    {
    	// Holds the tapped row's pair so the background task can read it.
    	ContactsManager.IdPair idPair;
    	
    	@Override
    	public void onClick(View v)
    	{
    		idPair = (ContactsManager.IdPair)v.getTag();
    		
			showProgressPopup();
			
			new AsyncTask<Object, Void, String>() 
			{
				@Override
				protected String doInBackground(Object... params) 
				{
			        FdrContact contact;
					SQLiteDatabase rDb = (SQLiteDatabase)params[0];
					// A pair with an fdr id loads the friend record and converts it to a contact;
					// otherwise the plain contact is loaded by contact id. Either way only the
					// photo path is returned.
					if (idPair.hasFdrId()) 
					{
						FdrFriend friend = new FdrFriend(idPair.fdrId());
						friend.load(rDb);
						contact = friend.convToFdrContact();
					}
					else
					{
						contact = new FdrContact(idPair.contactId());
						contact.load(rDb);
					}
					return contact.getPhotoPath();
				}
				protected void onPostExecute(final String cachePath) 
				{
					dismissProgressPopup();
					// A non-empty path opens the attachment viewer in photo mode; an empty or null
					// path shows a toast.
					if (!FdrUtil.isNullOrEmpty(cachePath)) 
					{
						Intent intent = new Intent(actContext, MessageAttach.class);
						intent.putExtra(Extras.MSG_TYPE, "P");
						intent.putExtra(Extras.MSG_ATTACH, cachePath);
						startActivity(intent);
					}
					else
					{
						toast("연락처 사진이 등록되어 있지 않습니다.");
					}
				}
			}.execute(getReadableDatabase());
    	}
    };
	View.OnClickListener invite_listener = new View.OnClickListener()
    {
    	public void onClick(View v)
		{
    		// The tag is the FdrContact built in bindView, with i_cnt stored as
    		// invitableNumberCount. The button is visible only when invitationEvent is non-null,
    		// and the reads of it here depend on that.
    		FdrContact contact = (FdrContact)v.getTag();
    		log(".invite_listener : flag=" + FdrApplication.invitationEvent.flag0 + ", count=" + contact.invitableNumberCount);
    		
    		// 가능한 번호가 여러개인 경우 선택 화면 띄워줌
    		if (!(FdrApplication.invitationEvent.flag0) || contact.invitableNumberCount > 1)
    		{
    			// Example: flag0 true with one invitable number invites directly; flag0 true with
    			// two numbers, or flag0 false with any count, opens Invitation for this contact_id
    			// under request 7, whose OK result reloads the list.
    			Intent intent = new Intent(Friends1Activity.this, Invitation.class);
    			intent.putExtra("contact_id",contact.contactId);
    			startActivityForResult(intent, 7);
    		}
    		else 
    		{
    			inviteToMiritor(contact);
			}
    	}
    };

	/**
	 * Draws a tappable section index beside the list and shows or hides it around scrolling. It
	 * keeps its own reference to the list cursor and reads section titles from the cursor's
	 * extras.
	 */
	static class ScrollIndexHandler implements View.OnClickListener, AbsListView.OnScrollListener
	{
		Context context;
		LinearLayout	scrollIndex;
		TextView		scrollIndexChar;
		int				scrollState = SCROLL_STATE_IDLE;
		Cursor			cursor;
		ListView		list;
		FriendListAdapter	adapter;
		
		public ScrollIndexHandler(Context context, LinearLayout scrollIndex, TextView scrollIndexChar, ListView list, Cursor cursor)
		{
			this.context			= context;
			this.scrollIndex		= scrollIndex;
			this.scrollIndexChar	= scrollIndexChar;
			this.cursor				= cursor;
			this.list				= list;
			// The list's adapter at build time; it is the FriendListAdapter only because onCreate
			// sets the adapter before creating this handler.
			this.adapter = (FriendListAdapter) list.getAdapter(); 
			
			// With the fixed-index option on, the index stays visible and onScrollStateChanged
			// does nothing.
			if (!FdrOption.isFixScrollIndex()) 
			{
				scrollIndex.setVisibility(View.GONE);
			}
		}
		/**
		 * Closes the previous cursor before taking the new one, then rebuilds the index; passing
		 * the same cursor again does nothing.
		 */
		public void changeCursor(Cursor cursor)
		{
		    if(this.cursor != cursor)
		    {
		        if(this.cursor != null)
		        {
		            this.cursor.close();
		            this.cursor = null;
		        }
		        this.cursor = cursor;
		        init();
            }
		}
		private void init()
		{
			if(cursor == null)
			{
			    FdrUtil.log("Friends1Activity.ScrollIndexHandler.init: cursor is null!");
			}
			else
			{
			    Bundle bundle = cursor.getExtras();
			    // A cursor without the index-title extra leaves the current index views as they
			    // are.
			    if(bundle.containsKey(FriendsConst.EXTRA_DATA_INDEX_TITLES))
			    {
		    		String[] titles = bundle.getStringArray(FriendsConst.EXTRA_DATA_INDEX_TITLES);
			        int tlen = titles.length;
					if(scrollIndex.getChildCount() > 0)
					{
						scrollIndex.removeAllViews();
					}
					// One weight unit per title, and each view gets weight 1.0, so the titles
					// share the height.
					scrollIndex.setWeightSum(tlen);
					for(int i = 0; i < tlen; ++ i)
					{
				    	String title = titles[i];
				        // The tag keeps the original index i, so skipping this title does not
				        // shift the section numbers that onClick passes to getPositionForSection.
				        if (title.equals("새 친구")) continue;
		
						TextView tv = new TextView(context);
				        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				        tv.setLayoutParams(params);
						tv.setGravity(Gravity.CENTER);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
						tv.setTextColor(Color.WHITE);
						tv.setText(title);
						tv.setOnClickListener(this);
						tv.setTag(i);
						scrollIndex.addView(tv);
					}
			    }
			}
		}
		public void releaseCursor()
		{
		    try{ changeCursor(null); } catch(Exception ignore) {}
		}
		
		@Override
		public void onClick(View view) 
		{
			// Jumps so the section's first row is at the top and shows the tapped title in the
			// overlay; scroll_handler hides the overlay again after a later scroll stop.
			int sectionIndex = (Integer)view.getTag();
			int position = adapter.getPositionForSection(sectionIndex);
			list.setSelectionFromTop(position, 0);
			
    		String chr = ((TextView)view).getText().toString();
			scrollIndexChar.setText(chr);
			scrollIndexChar.setVisibility(View.VISIBLE);
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		@Override
		public void onScrollStateChanged(AbsListView view, int state) 
		{
			// Only state changes count. Entering touch scroll shows the index; any other new state
			// schedules a hide check 3000 ms later.
			if (!FdrOption.isFixScrollIndex()) 
			{
				if (scrollState != state) 
				{
					if (state == SCROLL_STATE_TOUCH_SCROLL) 
					{
						scrollIndex.setVisibility(View.VISIBLE);
					}
					else 
					{
						// The TimerTask runs on the timer's own thread, so it only sends a
						// message; the views are changed in scroll_handler on the thread that
						// created it.
						Timer timer = new Timer();
						timer.schedule(new ScrollTask(), 3000);
					}
				}
				scrollState = state;
			}
		}
		class ScrollTask extends TimerTask
		{
			public void run ()
			{
				scroll_handler.sendEmptyMessage(0);
			}
		}
		Handler scroll_handler = new Handler() 
		{
			public void handleMessage(Message msg)
			{
				// The index hides only if scrolling is idle when the message arrives, so a scroll
				// started again within the delay keeps it; the overlay character is hidden in
				// either case.
				if (scrollState == SCROLL_STATE_IDLE)
				{
					scrollIndex.setVisibility(View.GONE);
				}
				scrollIndexChar.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Binds cursor rows to friend_item2 views and exposes the section indexer built from the
	 * cursor's extras to the scroll index and the section headers.
	 */
	private class FriendListAdapter extends CursorAdapter implements SectionIndexer
	{
		private Context mContext2;
		ImageHelper imgHelper;
		
		public FriendListAdapter(Context context, Cursor c)
		{
			super(context, c);
			mContext2 = context;
			init();
			imgHelper = new ImageHelper(context);
		}
		/**
		 * Rebuilds the indexer after each cursor swap so section positions match the new rows.
		 */
		@Override
		public void changeCursor(Cursor cursor) 
		{
			super.changeCursor(cursor);
			init();
			updateIndexer();
		}
		public void releaseCursor()
		{
			try{ changeCursor(null); } catch(Exception ignore) {}
		}
		private void init()
		{
		}
		private FriendListSectionIndexer mIndexer;
		private void updateIndexer()
		{
			Cursor cursor = this.getCursor();
			if(cursor == null)
			{
				mIndexer = null;
			}
			else
			{
				Bundle bundle = cursor.getExtras();
				// Titles and counts extras are read as a pair; with no titles mIndexer stays null,
				// and the SectionIndexer methods then return -1 or a single blank section.
				if(bundle.containsKey(FriendsConst.EXTRA_DATA_INDEX_TITLES))
				{
					String[] sections = bundle.getStringArray(FriendsConst.EXTRA_DATA_INDEX_TITLES);
					int[] counts = bundle.getIntArray(FriendsConst.EXTRA_DATA_INDEX_COUNTS);
					mIndexer = new FriendListSectionIndexer(sections, counts);
				}
				else
				{
					mIndexer = null;
				}
			}
		}
		public int getPositionForSection(int sectionIndex)
		{
			return(mIndexer == null ? -1 : mIndexer.getPositionForSection(sectionIndex));
		}
		public int getSectionForPosition(int position)
		{		
			return(mIndexer == null ? -1 : mIndexer.getSectionForPosition(position));
		}
		public Object[] getSections()
		{
			return(mIndexer == null ? new String[]{" "} : mIndexer.getSections());
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// getItem moves the cursor to position and returns it, so bindView reads that row.
			Cursor cursor = (Cursor)getItem(position);

			if(convertView == null)
			{
				// Recycled views skip newView; bindView resets their tags and visibilities for the
				// new row.
				convertView = newView(mContext2, cursor, parent);
			}
			bindView(convertView, mContext2, cursor);
			bindSectionHeader(convertView, position);
			
			return(convertView);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			final View itemView = Friends1Activity.this.getLayoutInflater().inflate(R.layout.friend_item2, parent, false);
			
			FriendListAdapter.ItemViewHolder viewHolder = new FriendListAdapter.ItemViewHolder();
			viewHolder.photo		= (ImageView)itemView.findViewById(R.id.imgPhoto);
			viewHolder.name			= (TextView)itemView.findViewById(R.id.txtName);
			viewHolder.today		= (TextView)itemView.findViewById(R.id.txtToday);
			viewHolder.btnMiritor	= (Button)itemView.findViewById(R.id.btnMiritor);
			viewHolder.btnMiritor.setOnClickListener(new View.OnClickListener() 
			{
			    public void onClick(View v) 
			    {
			        // The tag is the row's fdr_id, set in bindView only for rows that have one.
			        String fdrId = (String) v.getTag();
			    	CallManager.callByFdrId(fdrId);
			    }
			});
			viewHolder.btnInvite	= (Button)itemView.findViewById(R.id.btnInvite);
			viewHolder.btnDelete	= (Button)itemView.findViewById(R.id.btnDelete);
			viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() 
			{
			    public void onClick(View view) 
			    {
			        final ContactsManager.IdPair idPair = (ContactsManager.IdPair)view.getTag();
			    	new SafeClass.AlertDialogBuilder2(Friends1Activity.this.mContext).setMessage(FdrUtil.getString(R.string.PROFILE_DETAIL_MSG_DELETE))
					   .setPositiveButton(FdrUtil.getString(R.string.Delete), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Delete asks for confirmation, then deletes the row's pair with no
							// callback.
							if (idPair != null) ContactsManager.deleteContactFriendAsync(idPair, null); 
						}
					})
					   .setNegativeButton(FdrUtil.getString(R.string.Cancel), null)
					   .show();
			    }
			});
			viewHolder.checkbox		= (CheckBox)itemView.findViewById(R.id.chkFriend);
			viewHolder.checkbox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					CheckBox checkBoxView = (CheckBox)v;
					ContactsManager.IdPair idPair = (ContactsManager.IdPair)v.getTag();
					if(idPair != null)
					{
						// A click toggles membership: the first click adds the pair, the next
						// removes it. Example: clicking rows A, B, then A again leaves only B
						// selected.
						if (mapCheck.get(idPair) == null) 
						{
							mapCheck.put(idPair, checkBoxView.isChecked());
						} 
						else
						{
							mapCheck.remove(idPair);
						}
					}
					log(mapCheck.keySet().toString());
				};
			});
			
			viewHolder.body = (LinearLayout)itemView.findViewById(R.id.lnrText);
			viewHolder.body.setOnClickListener(new View.OnClickListener() 
			{
			    public void onClick(View v) 
			    {
			        // The body tag is null in selection mode, so tapping a row body then does
			        // nothing; otherwise FriendInfo opens under request 3.
			        ContactsManager.IdPair idPair = (ContactsManager.IdPair)v.getTag();
			    	if(idPair != null)
					{
						Intent intent = new Intent(Friends1Activity.this.getThis(), FriendInfo.class);
						intent.putExtra(Extras.SELECTED_ONE_ID_PAIR, idPair);
						startActivityForResult(intent, 3);
					}
			    }
			});
			viewHolder.btnInvite.setOnClickListener(invite_listener);
			// The holder is kept as the view's tag and read back by bindView.
			itemView.setTag(viewHolder);
			return(itemView);
		}
		
		@Override
		public void bindView(final View view, Context context, Cursor cursor)
		{
			final ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
			final long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
			final String keyFdrId = cursor.getString(cursor.getColumnIndex("fdr_id"));
			final boolean fdr = !FdrUtil.isNullOrEmpty(keyFdrId);
			final String display_name = cursor.getString(cursor.getColumnIndex("display_name"));
			final String today = cursor.getString(cursor.getColumnIndex("today"));

			String thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
			
			final boolean favor = FdrUtil.isIntToTf(cursor.getInt(cursor.getColumnIndex("is_favor")));

			final FdrContact contact = new FdrContact(contactId);
			contact.fdr = fdr;
			// i_cnt and a_cnt always exist because both query builders add them, either as counts
			// or as the constant 0.
			contact.invitableNumberCount = cursor.getInt(cursor.getColumnIndex("i_cnt")); // invitableNumberCount
			final int availableNumberCount = cursor.getInt(cursor.getColumnIndex("a_cnt")); // availableNumberCount
			
			final ContactsManager.IdPair idPair = new ContactsManager.IdPair(contactId, keyFdrId);

			// A recycled view may still have a thumbnail load running for the row it showed
			// before; it is cancelled before this row's load starts.
			if (viewHolder.imageTask != null) 
			{
				viewHolder.imageTask.cancel(true);
				viewHolder.imageTask = null;
			}
			// A stored thumb_path selects the friend thumbnail for keyFdrId; otherwise the phone
			// contact's thumbnail is loaded by contact id.
			if(!FdrUtil.isNullOrEmpty(thumbPath))
			{
				viewHolder.imageTask = imgHelper.setFdrThumbBitmapAsync(viewHolder.photo, keyFdrId, thumbPath, 39.6);
			}
			else
			{
				viewHolder.imageTask = imgHelper.setContactThumbBitmapAsync(viewHolder.photo, contactId, 39.6);
			}
			if(viewHolder.imageTask != null) FdrUtil.log("Friends1Activity: ---> " + display_name + "'s image not from cache!!");

			viewHolder.photo.setTag(idPair);
			viewHolder.photo.setOnClickListener(photo_listener);

			viewHolder.name.setText(display_name);
			viewHolder.today.setText(today);

			// Checkbox and delete button start hidden and get fresh tags on every bind, so a
			// recycled view never keeps another row's mode or pair.
			viewHolder.checkbox.setTag(idPair);
			viewHolder.checkbox.setVisibility(View.GONE);
			viewHolder.btnDelete.setVisibility(View.GONE);
			viewHolder.btnDelete.setTag(idPair); 
			viewHolder.btnInvite.setTag(contact);
			
			if (checkboxEnabled) 
			{
				viewHolder.body.setTag(null);
				// Delete mode shows the per-row delete button; the other modes show the checkbox.
				if (selectedMenuId == R.id.mnuDelete) 
				{
					viewHolder.btnDelete.setVisibility(View.VISIBLE);
				}
				else {
					if (selectedMenuId == R.id.mnuAddFavor) {
						// In add-favorite mode the box shows the row's favorite state, flipped
						// once the row is in mapCheck. Example: a favorite row starts checked, and
						// after one click it is in mapCheck and rebinds unchecked. Other modes
						// bind every box unchecked.
						viewHolder.checkbox.setChecked(mapCheck.get(idPair) == null ? favor : !favor);

					} else {
						viewHolder.checkbox.setChecked(false);
					}
					viewHolder.checkbox.setVisibility(View.VISIBLE);
				}
			} else {
				viewHolder.body.setTag(idPair);
				if (fdr) {
					// btnMiritor's tag is set only for fdr rows. The button is shown only for such
					// rows outside checkbox mode.
					viewHolder.btnMiritor.setTag(keyFdrId);
				}
			}
			
			// The today line is hidden when that column is empty or null.
			FdrUtil.switchVisibility(viewHolder.today, !FdrUtil.isNullOrEmpty(today));
			
			FdrUtil.switchVisibility(viewHolder.btnMiritor, !(checkboxEnabled) && fdr);
			
			// This reads btnMiritor's visibility, so it must stay after the line above sets it.
			// The invite button appears only for non-fdr rows outside checkbox mode, with status
			// other than 2 or 3 and at least one a_cnt number. The invitationEvent null test comes
			// first so the status reads cannot hit null.
			FdrUtil.switchVisibility(viewHolder.btnInvite, 
					(FdrApplication.invitationEvent != null && 
							FdrApplication.invitationEvent.status != 2 && 
							FdrApplication.invitationEvent.status != 3 && 
							!checkboxEnabled &&
							viewHolder.btnMiritor.getVisibility() == View.GONE && 
							availableNumberCount > 0)
							
				);
			
			// Example: a contact whose number was just invited keeps a_cnt 1, so the button stays
			// visible, but i_cnt drops to 0 and the button is disabled.
			viewHolder.btnInvite.setEnabled(contact.invitableNumberCount > 0);
			
		}
		
		/**
		 * Shows the header only on the first row of its section. Without an indexer both lookups
		 * give -1, which never equals a row position, so mIndexer is not read.
		 */
		private void bindSectionHeader(View itemView, int position)
		{
			int section = getSectionForPosition(position);
			LinearLayout layHeader = (LinearLayout)itemView.findViewById(R.id.layHeader);
			TextView txtHead = (TextView)itemView.findViewById(R.id.txtHead);
			if(getPositionForSection(section) == position)
			{
				String title = (String)mIndexer.getSections()[section];
				txtHead.setText(title);
				layHeader.setVisibility(View.VISIBLE);
			}
			else
			{
				layHeader.setVisibility(View.GONE);
			}
		}

		/**
		 * Caches the row's child views and its running thumbnail task, so bindView does not look
		 * them up again.
		 */
		class ItemViewHolder
		{
			public ImageView photo;
			public ImageHelper.BitmapAsyncTask imageTask;
			public TextView name;
			public TextView today;
			public Button btnMiritor;
			public Button btnInvite;
			public Button btnDelete;
			public CheckBox checkbox;
			public LinearLayout body;
		}
	}

	@Override
	public Activity getActivityToRun()
	{
		return this;
	}

	/**
	 * Called by ContactsManager when friends data changes. With the UI ready it reloads the list
	 * and refreshes the recommend icon; otherwise it only sets dbChangedInBackground for the next
	 * resume.
	 */
	@Override
	public void onFriendsDbChange()
	{
		FdrUtil.log("Friends1Activity.onFriendsDbChange");
		if(readyUi == true)
		{
			this.loadListFromDbAsync();
			this.updateBtnRecommandFriend();
		}
		else
		{
			if(dbChangedInBackground == false)
			{
				dbChangedInBackground = true;
			}
		}
	}
	
	/**
	 * Contacts changes reload at once when the UI is ready; otherwise the flag makes
	 * checkDbAndLoadList start a contacts sync instead of a plain load.
	 */
	@Override
	public void onContactsChange()
	{
		FdrUtil.log("Friends1Activity.onContactsChange");
        if(readyUi == true)
		{
        	this.loadListFromDbAsync();
		}
		else
		{
			if(contactsChangedInBackground == false)
			{
				contactsChangedInBackground = true;
			}
		}
	}

	/**
	 * The menu is rebuilt each time it opens, to match the current tab index; any other index
	 * leaves it empty.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		menu.clear();
		int resrcId = 0;
		if(titlebarMainButtonIdx == 0)
		{
			resrcId = R.menu.friends1_0_menu; 
		}
		else if(titlebarMainButtonIdx == 1)
		{
			resrcId = R.menu.friends1_1_menu; 
		}
		else if(titlebarMainButtonIdx == 2)
		{
			resrcId = R.menu.friends1_2_menu; 
		}
		MenuInflater inflater = getMenuInflater();
		if(resrcId != 0) inflater.inflate(resrcId, menu);
		return true;
	}
	/**
	 * In selection mode every item is ignored. The favorite, block, delete and cancel-favorite
	 * items all enter selection mode under their own id, and false is returned for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if(menuEnabled)
		{
			selectedMenuId = item.getItemId();
			FdrUtil.log("Friends1Activity.onOptionsItemSelected: selectedMenuId=" + selectedMenuIdToString(selectedMenuId));
			switch(item.getItemId())
			{
				case R.id.mnuAddContact:
				{
					// Opens the system contact editor with mobile as the phone type; request 1 is
					// not handled in onActivityResult.
					Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
					startActivityForResult(intent, 1);
				}
				break;
				    
				case R.id.mnuAddFriend:
				{
					startActivity(new Intent(mContext, FriendSearch1.class));
				}
				break;
				    
				case R.id.mnuAddFavor:
				{
					showCheckBoxes();
				}
				break;
				    
				case R.id.mnuBlock:
				{
					showCheckBoxes();
				}
				break;
				    
				case R.id.mnuDelete:
				{
					showCheckBoxes();
				}
				break;
				    
				case R.id.mnuSyncFriends:
				{
					// The manual sync item passes true to the rebuild, while the first-load
					// rebuild in checkDbAndLoadList passes false.
					ContactsManager.rebuildFriendsDbAsync(true);
				}
				break;
				
				case R.id.mnuShare:
					FdrUtil.shareText(this, FdrUtil.getString(R.string.MORE_SHARE_PLACEHOLDER_TEXT), FdrUtil.getString(R.string.Share));
				break;
				
				case R.id.mnuCancelFavor:
				{
					showCheckBoxes();
				}
				break;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) 
	{
		// Consumes the menu key while selection mode is on, so the options menu cannot open.
		if (keycode == KeyEvent.KEYCODE_MENU && menuEnabled == false)
		{
			return true;
		}
		return super.onKeyDown(keycode, event);
	}
	
	/**
	 * Maps the mode ids to names for log lines; any other id is logged as its decimal value.
	 */
	private String selectedMenuIdToString(int selectedMenuId)
	{
		String ret;
    	if (selectedMenuId == R.id.mnuAddContact)
    	{
    		ret = "mnuAddContact";
    	}
    	else if (selectedMenuId == R.id.mnuAddFriend)
    	{
    		ret = "mnuAddFriend";
    	}
    	else if (selectedMenuId == R.id.mnuDelete)
    	{
    		ret = "mnuDelete";
    	}
    	else if (selectedMenuId == R.id.mnuBlock)
    	{
    		ret = "mnuBlock";
    	}
    	else if (selectedMenuId == R.id.mnuSyncFriends)
    	{
    		ret = "mnuSyncFriends";
    	}
    	else if (selectedMenuId == R.id.mnuAddFavor)
    	{
    		ret = "mnuAddFavor";
    	}
    	else if (selectedMenuId == R.id.mnuCancelFavor)
    	{
    		ret = "mnuCancelFavor";
    	}
    	else
    	{
    		ret = String.valueOf(selectedMenuId);
    	}
    	return ret;
    }
    
	/**
	 * Nothing happens here; row deletion passes a null listener.
	 */
	@Override
	public void onDelete() 
	{
	}
	/**
	 * Both completion callbacks leave selection mode after the batch request started by
	 * ok_listener.
	 */
	@Override
	public void onBlock(boolean add) 
	{
		hideCheckBoxes(true);
	}
	@Override
	public void onFavorite(boolean add) 
	{
		hideCheckBoxes(true);
	}
	
	/**
	 * Picks the icon variant from the app-wide unread-recommendation flag; called on approved
	 * resumes and on friends-data changes.
	 */
	private void updateBtnRecommandFriend()
	{
		int imgId;
		if(FdrApplication.existUnreadRecommandFriends)
		{
			imgId = R.drawable.btn_ico_addfriend_n;
		}
		else
		{
			imgId = R.drawable.btn_ico_addfriend;
		}
		btnRecommandFriend.setCompoundDrawablesWithIntrinsicBounds(imgId, 0, 0, 0);
	}
	
    /**
     * Reads the contact's invitable numbers on the calling thread and sends a type 5001 request
     * for the first one only. The progress popup closes at once when there is no number, otherwise
     * when InviteHandler gets the 5002 reply.
     */
    private void inviteToMiritor(FdrContact contact)
    {
    	showProgressPopup();
    	
    	SQLiteDatabase db = getReadableDatabase();
		ArrayList<String> numbers = contact.getInvitableNumbers(db);
		if(numbers.size() > 0)
		{
			log(".inviteToMiritor : numbers=" + numbers);
			String number = numbers.get(0); // 첫번째 타자에게만
			numbers.clear();
			numbers.add(number); 
			SesData data = new SesData(5001);
	        data.putBodyArray("NL", numbers);
	        // The handler keeps the number so the invitation is recorded only after the server
	        // answers.
	        data.setHandler(new InviteHandler(mContext, number));
			SesManager.send(data);
		}
		else
		{
			dismissProgressPopup();
		}
    }
    
    private class InviteHandler extends Handler
    {
		Context context;
		String number;
		
		public InviteHandler(Context context, String number)
		{
			this.context = context;
			this.number = number;
		}
		@Override
		public void handleMessage(Message msg)
		{
			log(".handler.handleMessage : msg=" + msg);
			// Any message other than 5002 is ignored and leaves the progress popup open.
			if(msg == null || msg.what != 5002)
			{
				return;
			}
			dismissProgressPopup();
			
			final SesData result = (SesData)msg.obj;
			// A return code of 0 records the number with the current time in fdr_invite and
			// reloads the list; that row keeps i_cnt at 0 for the contact until the event's
			// expiration period passes. A database error is only logged. Other codes show the
			// error toast.
			if(!FdrUtil.isNullOrEmpty(number) && result.getRT() == 0)
			{
				try
				{
					SQLiteDatabase db = getWritableDatabase();
					db.execSQL("insert into fdr_invite values (?, ?)", new Object[]{number, System.currentTimeMillis()});
					toast(FdrUtil.getString(R.string.EVENT_INVITE_MSG_INVITED));

					// 버튼 다시 그리기
					loadListFromDbAsync(); 
					
				}
				catch(Exception ex)
				{
					log(".handleMessage : " + ex.toString());
				}
			}
			else
			{
				toast(FdrUtil.getString(R.string.EVENT_INVITE_MSG_ERROR));
			}
		}
    }
	
	/**
	 * Each change reruns the whole list query with the trimmed keyword; the other two callbacks do
	 * nothing.
	 */
	TextWatcher keyword_watcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		public void afterTextChanged(Editable s)
		{
			log("search keyword is changed");
			FdrUtil.log("Friends1Activity.keyword_watcher.afterTextChanged");
			loadListFromDbAsync();
		}
	};
}
