/*
 * Shows one person chosen by an IdPair passed in the intent, resolved to a FdrContact by device
 * contact id or, failing that, by fdr id. When only an FdrFriend record exists it is converted to
 * a contact and the favorite star is hidden. loadContact fills in the photo, name, star, status
 * text, app accounts (each with a free call row and a free message row) or an SMS invite link, and
 * the phone numbers (each with a call row and a message row). Block, edit and delete come from the
 * options menu. Block and delete run through ContactsManager, whose callbacks set RESULT_OK and
 * close the screen.
 */
package com.miritor.friends;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.call.CallManager;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrContact;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.SafeClass;
import com.miritor.cmn.ses.SesData;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.message.Message3Activity;
import com.miritor.message.MessageAttach;

import java.util.ArrayList;

/**
 * ContactsManager reports finished favorite, block and delete operations back through these
 * listener methods.
 */
public class FriendInfo extends AFdrActivity
	implements ContactsManager.IOnDeleteListener
		, ContactsManager.IOnBlockListener
		, ContactsManager.IOnFavoriteListener {

	//-- Working
	Context context;
	/**
	 * Stays null when the IdPair resolves to nothing; the options menu and loadContact both check
	 * for that.
	 */
	FdrContact contact;
	CheckBox star;
	/**
	 * Set only when the person was found as an FdrFriend with no matching contact, and makes
	 * loadContact hide the star.
	 */
	boolean disableFavorite = false;
	ImageHelper img_helper;

	/**
	 * Read once in onCreate and reused as the target of the favorite, block and delete calls.
	 */
	ContactsManager.IdPair idPair;
	ArrayList<ArrayList<PhoneListValue>> values1 = new ArrayList<ArrayList<PhoneListValue>>(); 
	ArrayList<PhoneListValue> values2 = new ArrayList<PhoneListValue>();

	// ---------------------------------------------	
	// Usual overrides
	// ---------------------------------------------	
    @Override protected void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
    	setContentView(R.layout.friend_info);
    	this.context = this;
		img_helper = new ImageHelper(this);

		// 초대하기
		TextView inviteToMiritor = (TextView)findViewById(R.id.InviteToMiritor);
		// The invite line is the INVITE_TO template filled with the app name, with only the app
		// name recolored and enlarged.
		SpannableString span = new SpannableString(FdrUtil.getString(R.string.INVITE_TO, FdrUtil.getString(R.string.Miritor)));			
		// The name's start is found by filling the same template with "$$" and searching for it.
		// If the template were "Invite to %s", firstIndex would be 10 and the span would run from
		// 10 to 10 plus the name's length.
		int firstIndex = FdrUtil.getString(R.string.INVITE_TO,"$$").indexOf("$$");
		span.setSpan(new ForegroundColorSpan(Color.parseColor("#4d8196")), firstIndex, firstIndex+FdrUtil.getString(R.string.Miritor).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Enlarges the name to 1.4 times the surrounding text over the same range as the color.
		span.setSpan(new RelativeSizeSpan(1.4F), firstIndex, firstIndex+FdrUtil.getString(R.string.Miritor).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		inviteToMiritor.setText(span);
		
		// Load contact info
		try {
			// A missing extra leaves idPair null, so the next call throws; the catch below then
			// logs the error and closes the screen.
			idPair = (ContactsManager.IdPair)getIntent().getSerializableExtra(Extras.SELECTED_ONE_ID_PAIR);
			log(".onCreate  : idPair=" +idPair);
			
			// A device contact id takes priority; the fdr id is tried only when there is none.
			if(idPair.hasContactId()) {
				contact = new FdrContact(idPair.contactId());
			} else if(idPair.hasFdrId()) {
				SQLiteDatabase rDb = getReadableDatabase();
				// Looks for a local contact linked to this fdr id first.
				contact = FdrContact.getOneByFdrId(idPair.fdrId(), rDb);
				if(contact==null) {
					FdrFriend friend = new FdrFriend(idPair.fdrId());
					if(friend.load(rDb)) {
						// Falls back to the app's friend record. If that record does not load,
						// contact stays null.
						contact = friend.convToFdrContact();
						disableFavorite = true;
					}
				}
			} else {
				// contact stays null here, so nothing below it runs and the screen stays open
				// empty.
				FdrUtil.log(".onCreate : no friend");
			}
			
			log(".onCreate : "+contact);
			
			if(contact!=null) {
				// star is assigned only on this path, before loadContact, which uses it.
				star = (CheckBox)findViewById(R.id.friend_star); 
				star.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Sends the box's new checked state; onFavorite ignores the result.
						ContactsManager.favoriteContactAsync( new ContactsManager.IdPair[] {idPair}
							, star.isChecked(), FriendInfo.this);
					}
				});

				loadContact();
			}
		} catch(Exception ex ) {
			log(ex.toString());
			finish();
		}
    }
    
    @Override protected void onResume() {
    	super.onResume();
    }
    
    @Override protected void onPause() {
    	super.onPause();    	
    }
    
    @Override public void onDestroy() {
        super.onDestroy();
    }        
    
    // ---------------------------------------------	
    // Options Menu
    // ---------------------------------------------
    @Override public boolean onPrepareOptionsMenu (Menu menu) {
        // The menu is rebuilt each time it opens, because contact.fdr decides which resource is
        // used.
        menu.clear();
        // Without a contact there is nothing the menu could act on, so it is not shown.
        if(contact == null) return false;
        MenuInflater inflater = getMenuInflater();
        if(contact.fdr) {
        	inflater.inflate(R.menu.friends2_menu, menu);
        } else {
        	inflater.inflate(R.menu.friends2_menu_2, menu);
        }
        return true;
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId())	{
    	case R.id.mnuBlock: {
			// Blocking asks for confirmation first; onBlock then sets RESULT_OK and finishes.
			new SafeClass.AlertDialogBuilder2(actContext)
				.setMessage(FdrUtil.getString(R.string.CONTACTS_MSG_BLOCK))
				.setPositiveButton(
					FdrUtil.getString(R.string.Block),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog,	int which) {
				        	ContactsManager.blockFriendAsync(
									new ContactsManager.IdPair[] {idPair}
									, true
									, FriendInfo.this);
						}
					}).setNegativeButton(FdrUtil.getString(R.string.Cancel), null)
				.show();
			break;
			}
        case R.id.mnuEditContact: {
        	// Opens the system contact editor for this contact's row in ContactsContract.Contacts,
        	// with request code 2.
        	Intent intent = new Intent(
        			Intent.ACTION_EDIT,
        			Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + contact.contactId)
        			);
        	startActivityForResult(intent, 2);
        	break;
        	}
        case R.id.mnuDelete: {
			// Deleting also asks for confirmation; onDelete then sets RESULT_OK and finishes.
			new SafeClass.AlertDialogBuilder2(actContext)
				.setMessage(FdrUtil.getString(R.string.PROFILE_DETAIL_MSG_DELETE))
				.setPositiveButton(
					FdrUtil.getString(R.string.Delete),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog,	int which) {
				    		ContactsManager.deleteContactFriendAsync(
				    				FriendInfo.this.idPair
				    				, FriendInfo.this);
						}
					}).setNegativeButton(FdrUtil.getString(R.string.Cancel), null)
				.show();
        	break;
        	}
    	}
    	// Returns false for every item, even the ones handled above.
    	return false;
    }

    // ---------------------------------------------	
    // Overrides
    // ---------------------------------------------
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 5 (SMS), 4 (phone call) and 2 (contact edit) are the codes this class starts.
		// Returning from any of them clears FdrApplication.locked.
		if(requestCode==5 || requestCode==4 || requestCode==2) FdrApplication.locked = false;
		
		switch(requestCode) {
		case 5: // Send SMS
			// currently, does nothing
			break;
		case 2: // after editing
			// do nothing
			break;
		// A result for code 7 is passed on as RESULT_OK to this screen's caller.
		case 7:
			setResult(RESULT_OK);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	// ---------------------------------------------	
	// Load Contact
	// ---------------------------------------------
	void loadContact() {
		if(contact==null) return;
		
		ImageView photo = (ImageView)findViewById(R.id.friend_photo);
		TextView name = (TextView)findViewById(R.id.friend_name);
		TextView today = (TextView)findViewById(R.id.friend_today);
		ListView list1 = (ListView)findViewById(R.id.friend_list1);
		ListView list2 = (ListView)findViewById(R.id.friend_list2);
		LinearLayout fdr_invite = (LinearLayout)findViewById(R.id.friend_fdr_invite);
		
		// Load fdr accounts
     	if(contact.contactId>0) {
     		SQLiteDatabase rDb = getReadableDatabase();
     		contact.load(rDb);
     		contact.getFdrFriends(rDb);
     	}
		
		// A stored thumbnail path is preferred; otherwise the device contact's own photo is used.
		if(!FdrUtil.isNullOrEmpty(contact.thumbPath)) {
			img_helper.setThumbBitmapAsync(photo, contact.fdrId, contact.thumbPath, 46.2);
		} else {
			img_helper.setContactThumbBitmapAsync(photo, contact.contactId, 46.2);
		}
		
		name.setText(contact.displayName);
		// Relies on star having been looked up in onCreate before this method is called.
		star.setChecked(contact.favorite);
		
		// UI configuring
		photo.setOnClickListener(photo_listener);
		
		if( contact.fdr == true ) {
			// The status text comes from the first app account only.
			if(contact.fdrAccounts.size()> 0) {
				list1.setVisibility(View.VISIBLE);
				list1.setAdapter(new FdrListAdapter(R.layout.friend_fdr, contact.fdrAccounts));
				today.setText(contact.fdrAccounts.get(0).today);
			}			
		} else {
			if(contact.phones.size()>0) {
				fdr_invite.setVisibility(View.VISIBLE);
				// The first phone number is kept as the view's tag. Tapping builds an "sms:" URI
				// from it with the share text as the body, under request code 5.
				fdr_invite.setTag(contact.phones.get(0).number);
				fdr_invite.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_SENDTO);
							Uri uri = Uri.parse("sms:"+(v.getTag()));
							intent.setData(uri);
							intent.putExtra("sms_body", getResources().getString(R.string.MORE_SHARE_PLACEHOLDER_TEXT));
							startActivityForResult(intent, 5);
						} catch (Exception e) {
							FdrUtil.log(e);
							log(".onClick : error : " + e);
							toast(R.string.FAIL );
						}							
					}
				});				
			}
		}
		
		// PhoneListAdapter adds one message row per number to the list it receives, so there are
		// twice as many rows as numbers.
		if( contact.phones.size() > 0) {
			list2.setAdapter(new PhoneListAdapter(R.layout.recent_call_phone, contact.phones));
			FdrUtil.setListViewHeight(list2);
		} else {
			list2.setVisibility(View.GONE);
		}
		
		// Runs after setChecked, so a hidden star still holds the loaded favorite value.
		if(disableFavorite) {
			star.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Tapping the photo looks up the full photo path on a background thread. It then opens
	 * MessageAttach with type "P", or shows a toast when there is no path.
	 */
	OnClickListener photo_listener = new OnClickListener() {
		@Override public void onClick(View v) {
			showProgressPopup();
			
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					// getPhotoPath runs off the main thread; only onPostExecute touches views.
					String cachePath = contact.getPhotoPath();
					return cachePath;
				}
				
				@Override
				protected void onPostExecute(String cachePath) {
					dismissProgressPopup();

					if(!FdrUtil.isNullOrEmpty(cachePath)) {
						Intent intent = new Intent(actContext, MessageAttach.class);
						intent.putExtra(Extras.MSG_TYPE, "P");
						intent.putExtra(Extras.MSG_ATTACH, cachePath);
						startActivity(intent);
					} else {
						toast("연락처 사진이 등록되어 있지 않습니다.");
					}
				}
			}.execute();
		}
	};
	
	@Override public Activity getActivityToRun() {
		return this;
	}
	
	//---------------------------------
	// Overrides : ContactsManager.IOnDeleteListener
	//---------------------------------	
	@Override public void onDelete() {
		setResult(RESULT_OK);
		finish();
	}
	//---------------------------------
	// Overrides : ContactsManager.IOnBlockListener
	//---------------------------------
	@Override public void onBlock(boolean add) {
		setResult(RESULT_OK);
		finish();		
	}	
	//---------------------------------
	// Overrides : ContactsManager.IOnFavoriteListener
	//---------------------------------
	@Override public void onFavorite(boolean add) {}	
	
    //---------------------------------
    // Call by Phone Interface
    //---------------------------------
    class CallClickListener implements DialogInterface.OnClickListener {
    	String number="";
    	public CallClickListener(String number) {
    		this.number = number;
    	}
		@Override public void onClick(DialogInterface dialog, int which) {
	    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+number));
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivityForResult(intent, 4);
		}    	
    }
    
    /**
     * The number comes from the tag PhoneListAdapter sets on each call icon. The call is confirmed
     * first because it goes outside the app.
     */
    OnClickListener call_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			(new SafeClass.AlertDialogBuilder2(actContext))
				.setMessage(FdrUtil.getString(R.string.MSG_NON_MIRITOR_CALL))
				.setPositiveButton(FdrUtil.getString(R.string.Call), new CallClickListener(v.getTag().toString()))
				.setNegativeButton(FdrUtil.getString(R.string.Cancel), null)
				.show();
		}
    };
    
    //---------------------------------
    // ListViews
    //---------------------------------
    // PhoneListAdpater
    private class PhoneListAdapter extends BaseAdapter {
    	/**
    	 * Shows one call row and one message row for each phone number.
    	 */
    	int layout = 0;
    	ArrayList<FdrContact.FdrContactPhone> phones;
    	LayoutInflater linflater;    	
    	
    	public PhoneListAdapter(int layout, ArrayList<FdrContact.FdrContactPhone> phones) {
    		this.layout = layout;
    		this.phones = phones;
    		// Each call row gets a message row with contactId -1 for the same number and type.
    		for (int i = 0, n = phones.size(); i < n; i++) phones.add(new FdrContact.FdrContactPhone(-1, phones.get(i).type, phones.get(i).number));
    		this.linflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}    	
	    
    	@Override public  int getCount() { return phones.size(); }
    	@Override public long getItemId(int position) { return position; }    	
    	@Override public FdrContact.FdrContactPhone getItem(int position) { return phones.get(position); }    	
    	
    	@Override public View getView(int position, View view, ViewGroup parent) {
    		try {
    			// Reused row views get their text, tag and click listener replaced on every bind.
    			if (view == null) view = linflater.inflate(layout,parent,false);
    			TextView text = (TextView)view.findViewById(R.id.call_phone_txt);
    			TextView phone = (TextView)view.findViewById(R.id.call_phone_number);
    			ImageButton icon = (ImageButton)view.findViewById(R.id.call_phone_icon);
    			
    			phone.setText(PhoneNumberUtils.formatNumber(getItem(position).number));
    			icon.setTag(getItem(position).number);
    			
    			// 음수 contactId 는 메시지 보내기 항목
    			if(getItem(position).contactId<0) {
    				text.setText(FdrUtil.getString(R.string.SEND_MESSAGE));
    				icon.setImageResource(getIconImage(getItem(position).type, true));
    				icon.setOnClickListener(new View.OnClickListener() {
    					@Override public void onClick(View v) {
    						try {
    							Intent intent = new Intent(Intent.ACTION_SENDTO);
    							Uri uri = Uri.parse("sms:"+(v.getTag()));
    							intent.setData(uri);
    							startActivityForResult(intent,5);
    						} catch (Exception e) {
    							FdrUtil.log(e);
    							toast(R.string.FAIL );
    						}
    					}
    				});
    			} else {
    				// Call rows show the number's label inside the CALL_BY text.
    				text.setText(FdrUtil.getString(R.string.CALL_BY, getItem(position).label));
    				icon.setImageResource(getIconImage(getItem(position).type, false));
    				icon.setOnClickListener(call_listener);    				
    			}    			
    		} catch(Exception ex) {
        		FdrUtil.log("fdr_s", ex);
    		}
    		return view;
    	}    	
    }
    
    // FDR List Adapter    
    private class FdrListAdapter extends BaseAdapter {
    	/**
    	 * Holds its own copy of the friends passed in, filled by addAll.
    	 */
    	int layout = 0;
    	ArrayList<FdrFriend> friends = new ArrayList<FdrFriend>();
    	LayoutInflater linflater;    	
    	
    	public FdrListAdapter(int layout, ArrayList<FdrFriend> friends) {
    		this.layout = layout;
    		this.friends.addAll(friends);
    		this.linflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}    	
    	
    	@Override public  int getCount() { return friends.size(); }
    	@Override public long getItemId(int position) { return position; }    	
    	@Override public FdrFriend getItem(int position) { return friends.get(position); }    	
    	
    	@Override public View getView(int position, View view, ViewGroup parent) {    		
    		try {
    			if (view == null) view = linflater.inflate(layout,parent,false);
    			
    			//
    			// Phone List
    			//
    			ListView list = (ListView)view.findViewById(R.id.friend_list1_list);
    			
    			// The nested list is built when a row view is first used or recycled for another
    			// friend; the list's tag holds the friend it was built for.
    			if( list.getAdapter() == null || list.getTag() != getItem(position) ) {
    				ArrayList<PhoneListValue> list1 = new ArrayList<PhoneListValue>();
    				FdrFriend friend = getItem(position);
    				list.setTag(friend);
    				
    				// Type 0 is the free call row and type 1 the free message row; both use the
    				// same number and fdr id.
    				list1.add(new PhoneListValue(0, friend.number, friend.fdrId));
    				list1.add(new PhoneListValue(1, friend.number, friend.fdrId));
    				
    				list.setAdapter(new FdrPhoneListAdapter(R.layout.recent_call_phone_f, list1));
    				// The nested list's height is set after its adapter is set.
    				FdrUtil.setListViewHeight(list);
    			}    			
    		} catch(Exception ex) {
        		FdrUtil.log("fdr_s", ex);
        	}
    		return view;
    	}
    }
    
    /**
     * type is used as an index into the two text arrays in FdrPhoneListAdapter, so it must be 0 or
     * 1.
     */
    private class PhoneListValue {
    	public int type = 0;
    	public String phone;
    	public String fdrId;
    	public PhoneListValue(int type, String phone, String fdrId) {
    		this.type = type;
    		this.phone = phone;
    		this.fdrId = fdrId;
    	}
    }
    
    private class FdrPhoneListAdapter extends BaseAdapter {
    	int layout = 0;
    	ArrayList<PhoneListValue> values;
    	LayoutInflater linflater;    	
    	
    	public FdrPhoneListAdapter(int layout, ArrayList<PhoneListValue> values) {
    		this.layout = layout;
    		this.values = values;
    		this.linflater = (LayoutInflater) actContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	
    	@Override public int getCount() { return values.size(); }
    	@Override public long getItemId(int position) { return position; }    	
    	@Override public PhoneListValue getItem(int position) { return values.get(position); }
    	
    	@Override public View getView(int position, View view, ViewGroup parent) {    		
    		try {
    			if (view == null) view = linflater.inflate(layout,parent,false);
    			
    			// Both arrays are indexed by PhoneListValue.type. Any other value throws here, and
    			// the catch only logs it.
    			String[] arrText = new String[] { FdrUtil.getString(R.string.CALL_BY_MIRITOR), FdrUtil.getString(R.string.SEND_MIRITOR_MESSAGE) };
    			String[] arrIconText = new String[] { "Free Call", "Free Message" };
    			
    			int index = getItem(position).type;    			
    			TextView text = (TextView)view.findViewById(R.id.call_phone_txt);
    			TextView phone = (TextView)view.findViewById(R.id.call_phone_number);
    			Button icon = (Button)view.findViewById(R.id.call_phone_icon);

    			text.setText(arrText[index]);
    			
    			PhoneListValue plv = getItem(position);
    			final String phoneNumber = plv.phone;
    			String fdrId = plv.fdrId;
    			
    			// An empty number leaves the number text as it was.
    			if(!FdrUtil.isNullOrEmpty(phoneNumber)) phone.setText(PhoneNumberUtils.formatNumber(phoneNumber));
    			icon.setText(arrIconText[index]);
    			// Both click handlers read the fdr id from this tag rather than from the row's
    			// value.
    			icon.setTag(fdrId);
    			
    			if(index == 1) {
        			// Msg
    				icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_btn_msg, 0, 0, 0);
    				icon.setPadding(10,0,0,0);
            		icon.setOnClickListener(new View.OnClickListener() {
    					@Override public void onClick(View v) {
    						ArrayList<String> arr = new ArrayList<String>();    						
							// Opens a message screen addressed to this single fdr id, then closes
							// this screen.
							arr.add(v.getTag().toString());
							
							Intent intent = new Intent (FriendInfo.this,Message3Activity.class);
							intent.putExtra(Extras.SELECTED_FDR_IDS, arr);
							startActivity(intent);
							finish();
    					}
    				});
    			} else {
    				// Call
    				icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_btn_phone, 0, 0, 0);
    				// The call icon gets 35 pixels of left padding, the message icon 10.
    				icon.setPadding(35,0,0,0);
            		icon.setOnClickListener(new View.OnClickListener() {
    					@Override public void onClick(View v) {
    						String fdrId = (String)v.getTag();
    						// Free calls go by fdr id, not by phone number.
    						CallManager.callByFdrId(fdrId);
    					}
    				});            			
    			}
    		} catch(Exception ex) {
        		log("FdrPhoneListAdapter : "+ex);
        	}
    		return view;
    	}    	
    }
    
    /**
     * phoneType is not used; only isMsg decides the icon.
     */
    private int getIconImage(int phoneType, boolean isMsg) {
    	if(isMsg) {
    		return R.drawable.ico_msg;
    	} else {
    		return R.drawable.ico_phone;
    	}
    }
    
    /**
     * Handles reply 5002 to an invite request. On success it records the invited number in
     * fdr_invite and returns RESULT_OK.
     */
    private class InviteHandler extends Handler {
		Context context;
		String number;
		public InviteHandler(Context context, String number) {
			this.context = context;
			this.number = number;
		}
		@Override public void handleMessage(Message msg) {
			log(".handler.handleMessage : msg=" +msg);
			// Any other message is ignored and leaves the progress popup showing.
			if( msg == null || msg.what!=5002 ) return;				
			dismissProgressPopup();
			SesData result = (SesData)msg.obj;				
	        // An empty number counts as a failure even when the server result is 0.
	        if( FdrUtil.isNullOrEmpty(number) || result.getRT()!=0 ) {
	        	toast(FdrUtil.getString(R.string.EVENT_INVITE_MSG_ERROR));
	        	return;
	        }
	        
	        // 초대한 번호를 fdr_invite 에 저장한다.
	        try {
				SQLiteDatabase db = getWritableDatabase();
	        	// Each row holds the number and the current time in epoch milliseconds.
	        	db.execSQL("insert into fdr_invite values (?,?)", new Object[] { number, System.currentTimeMillis() });
	        	toast(FdrUtil.getString(R.string.EVENT_INVITE_MSG_INVITED));
	        	setResult(RESULT_OK);
	        } catch(Exception ex ) {
	        	log(".handleMessage : "+ex.toString());
	        }
		}
	}	
}
