/*
 * Lists the contacts marked blocked in the local database and lets the user unblock each one.
 * onCreate reads the vw_fdr_contacts_list rows with is_block = 1 into list_values, which the
 * ListAdapter shares by reference, and shows the empty view when there are none. Tapping a row's
 * unblock button sends request 2071 with that contact's fdr IDs. Its UnblockHandler, bound to the
 * row's position, waits for reply 2072. On success it clears is_block in fdr_contacts and
 * fdr_friends within one transaction, then drops the row from list_values and refreshes the
 * adapter.
 */
package com.miritor.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.Errors;
import com.miritor.cmn.FdrContact;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.cmn.ses.SesData;
import com.miritor.cmn.ses.SesManager;
import com.miritor.friends.etc.ContactsManager;

import java.util.ArrayList;

public class ConfigFriendsBlocked extends AFdrActivity
{
	ListView list;
	ImageHelper img_helper;
	/**
	 * The adapter is given this same list object, so removing an entry here changes what the list
	 * shows.
	 */
	ArrayList<FdrContact> list_values = new ArrayList<FdrContact>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_friends);
		
		img_helper = new ImageHelper(this);
		
		list = (ListView) findViewById(R.id.config_friends_list);
		
		Cursor c = null;
		
		try
		{
			// 연락처 리스트에서 차단한 목록을 display한다.
			SQLiteDatabase db = getReadableDatabase();
			c = db.rawQuery("select * from vw_fdr_contacts_list where is_block = 1 order by display_name", null);
			
			while(c.moveToNext())
			{
				FdrContact contact = FdrContact.fromCursor(c);
				contact.getFdrFriends(db);
				list_values.add(contact);
			}
			
			c.close();
		
			// With no blocked rows, no adapter is set and the empty view is shown instead.
			if(list_values.size() > 0)
			{
				list.setVisibility(View.VISIBLE);
				ListAdapter listAdapter = new ListAdapter(this, R.layout.config_friends_list, list_values);
				list.setAdapter(listAdapter);
			}
			else showNoFriend();
		}
		catch(Exception ex) { log(".onCreate", ex); }
		finally { FdrUtil.closeDb(c); }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void showNoFriend()
	{
		findViewById(R.id.no_list).setVisibility(View.VISIBLE);
	}
	
	///////////////////////////////////////////////
	class ListAdapter extends BaseAdapter
	{
		Context context = null;
		LayoutInflater linflater;
		int layout = 0;
		ArrayList<FdrContact> array = new ArrayList<FdrContact>();
		ArrayList<View> row         = new ArrayList<View>();
		
		public ListAdapter(Context context, int layout, ArrayList<FdrContact> array)
		{
			this.context  = context;
			this.layout      = layout;
			this.array        = array;
			linflater        = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override public int getCount()
		{
			return array.size();
		}
		@Override public long getItemId(int position)
		{
			return position;
		}
		@Override public FdrContact getItem(int position)
		{
			return array.get(position);
		}
		public View getRowView(int position)
		{
			return row.get(position);
		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				// A recycled row is reused when the list supplies one; a new row is inflated only
				// when none is given.
				if(convertView == null)
					convertView = linflater.inflate(layout, parent, false);
				
				FdrContact contact = getItem(position);
				
				ImageView thumb = (ImageView)convertView.findViewById(R.id.config_friends_thumb);
				TextView name      = (TextView)convertView.findViewById(R.id.config_friends_name);
				Button unblock  = (Button)convertView.findViewById(R.id.config_friends_unblock);
				
				// A contact with its own thumbnail path loads that image keyed by fdr ID;
				// otherwise the phone contact's photo is loaded by contact ID.
				if(!FdrUtil.isNullOrEmpty(contact.thumbPath))
				{
					img_helper.setThumbBitmapAsync(thumb, contact.fdrId, contact.thumbPath, 39.6);
				}
				else
				{
					img_helper.setContactThumbBitmapAsync(thumb, contact.contactId, 39.6);
				}
				
				name.setText(contact.displayName);
				// The position is stored on the button so the click listener can read back which
				// row was tapped.
				unblock.setTag(position);
				
				row.add(convertView);
				
				unblock.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(v.getTag().toString());
						unblockContact(position);
					}
				});
			}
			catch(Exception ex) { ConfigFriendsBlocked.this.log(".ListAdapter.getView", ex); }
			return convertView;
		}
		
		public void notifyDataChanged()
		{
			// Called after a removal. When the last row is gone, the empty view is shown before
			// the list refreshes.
			if(getCount() < 1) showNoFriend();
			notifyDataSetChanged();
		}
		
		void unblockContact(int position)
		{
			showProgressPopup();
			
			ArrayList<String> fdrIds = new ArrayList<String>();
			FdrContact contact = getItem(position);
			
			// A phone contact (contactId > 0) can map to several fdr IDs through its phone
			// numbers, and these are collected without duplicates. Any other contact sends only
			// its own fdrId. The list may be empty if it has none.
			if(contact.contactId > 0)
			{
				Cursor cFdrId = null;
				try
				{
					SQLiteDatabase db = getReadableDatabase();
					String qry = "select fdr_id from fdr_contacts_phone where fdr_id is not null and contact_id = " + contact.contactId;
					cFdrId = db.rawQuery(qry, null);
					while(cFdrId.moveToNext())
						if(!fdrIds.contains(cFdrId.getString(0)))
							fdrIds.add(cFdrId.getString(0));
					
					cFdrId.close();
				}
				finally { FdrUtil.closeDb(cFdrId); }
			}
			else if(!FdrUtil.isNullOrEmpty(contact.fdrId)) fdrIds.add(contact.fdrId);
			
			ConfigFriendsBlocked.this.log(".unblockContact : fdrIds=" + fdrIds);
			
			SesData rdat = new SesData(2071);
			rdat.putBodyArray("FL", fdrIds);
			// A new handler is created for each request and captures the tapped position, so the
			// reply updates that row.
			rdat.setHandler(new UnblockHandler(position));
			
			SesManager.send(rdat);
		}
		
		///////////////////////////////////////////////
		// 이벤트 핸들러
		
		class UnblockHandler extends Handler
		{
			int position = 0;
			public UnblockHandler(int position) { this.position = position; }

			@Override public void handleMessage(Message msg)
			{
				log(".UnblockHandler.handleMessage : msg=" + msg);
				
				switch(msg.what)
				{
					case 2072:
					{
						// Removes any queued message with what 10, so it cannot show a timeout
						// toast after the real reply has arrived.
						removeMessages(10);
						
						SesData rdat = (SesData)msg.obj;
						switch(rdat.getRT())
						{
							case 0:
							{
								boolean is_changed = false;
								
								SQLiteDatabase db = null;
								try
								{
									db = getWritableDatabase();
									db.beginTransaction();
									
									ContentValues dat = new ContentValues();
									dat.put("is_block", 0);
									
									int affected_rows;
									FdrContact contact = getItem(position);
									
									if(contact.contactId > 0)
									{
										// Exactly one fdr_contacts row must change. Any other
										// count throws, skipping setTransactionSuccessful, so
										// endTransaction rolls everything back.
										affected_rows = db.update("fdr_contacts", dat, "contact_id=" + contact.contactId, null);
										if(affected_rows != 1) throw new Exception("update block rows : " + affected_rows);
										// Also unblocks every friend row whose fdr ID is linked to
										// this contact's phones; that row count is not checked.
										db.update("fdr_friends", dat, "fdr_id in " +
												"(select fdr_id from fdr_contacts_phone where fdr_id is not null and contact_id=" + contact.contactId + ")", null);
										if(!is_changed) is_changed = true;
									}
									
									if(!FdrUtil.isNullOrEmpty(contact.fdrId))
									{
										// A friend entry is matched by its fdr ID and must also
										// update exactly one row.
										affected_rows = db.update("fdr_friends", dat, "fdr_id = ?", new String[] { contact.fdrId });
										if(affected_rows != 1) throw new Exception("update block rows : " + affected_rows);
										if(!is_changed) is_changed = true;
									}
									
									db.setTransactionSuccessful();
								}
								catch(Exception ex)
								{
									log(".UnblockHandler : ", ex);
								}
								finally
								{
									if(db != null) try { db.endTransaction(); } catch(Exception e) { FdrUtil.log(e); }
								}
								
								// This runs after the try block, so the row is removed whenever RT
								// is 0, even if the local update was rolled back.
								list_values.remove(position);
								((ListAdapter)list.getAdapter()).notifyDataChanged();
								
								// Listeners are notified only when at least one update branch ran.
								if(is_changed)
									ContactsManager.notifyFriendsDbChanged("ConfigFriendsBlocked.UnblockHandler");
								
								dismissProgressPopup();
								break;
							}
							case Errors.SES_TIMEOUT:
							{
								FdrUtil.toastTimeout(actContext);
								dismissProgressPopup();
								break;
							}
							default:
							{
								toast("FAILED " + rdat.getRT());
								dismissProgressPopup();
								break;
							}
						}
						
						break;
					}
					case 10:
					{
						// Falls through to default so the progress popup is dismissed as well.
						FdrUtil.toastTimeout(actContext);
					}
					default:
					{
						dismissProgressPopup();
						break;
					}
				}
			}
		}	
	}
}
