/*
 * Lets the user pick contacts for a chat room, either adding them to an existing room or opening a
 * new conversation, and can carry shared content or a message id along. onCreate loads the room
 * when a room_id extra is given, wires the views and starts a FriendTask. Each FriendTask queries
 * the contacts view in the background and refills the shared groups and children lists, one group
 * per index character. onPostExecute then hands copies of those lists to IndexAdapter and rebuilds
 * the side index. selectedFdrIds is shared by the checkbox listener, each reload and the OK
 * button, and every edit of the filter starts a new task that cancels the one before it.
 */
package com.miritor.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.FdrApplication;
import com.miritor.R;
import com.miritor.cmn.AFdrTitlebarActivity;
import com.miritor.cmn.Extras;
import com.miritor.cmn.FdrContact;
import com.miritor.cmn.FdrFriend;
import com.miritor.cmn.FdrUtil;
import com.miritor.cmn.ImageHelper;
import com.miritor.message.etc.Chatroom;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Message2Activity extends AFdrTitlebarActivity {

    FdrApplication mFdrApp;
    Context context;
    /**
     * The most recently started FriendTask; onPreExecute cancels it before replacing it, so an
     * older search is asked to stop when a newer one begins.
     */
    AsyncTask<?, ?, ?> taskPrev = null;
    /**
     * Increasing counter copied into each task's task_no, which is used only in the failure log
     * line.
     */
    int taskCount = 0;
    /**
     * Last state reported by scroll_listener; 0 is SCROLL_STATE_IDLE, and scroll_handler hides the
     * side index only while the value is still 0.
     */
    int scrollState = 0;
    EditText keyword;
    ExpandableListView list_index;
    IndexAdapter adapter;
    ListView list_scroll;
    TextView list_char;
    Button btnCancel;
    Button btnOk;
    Uri uriSharing;
    String txtSharing;
    String msgId;
    Intent intent;
    /**
     * Starts with a null room id; onCreate replaces it when a room_id is given, and the OK button
     * and getChildView read its roomId, hasGroup and fdrIdList.
     */
    Chatroom chatroom = new Chatroom(null);
    /**
     * Ids the user has checked; the checkbox listener adds an id only if absent, so the list holds
     * no duplicates.
     */
    ArrayList<String> selectedFdrIds = new ArrayList<String>();
    /**
     * Parallel lists: children.get(i) holds the rows filed under groups.get(i). FriendTask writes
     * them in the background, and the adapters read copies of them on the UI thread.
     */
    ArrayList<Character> groups = new ArrayList<Character>();
    ArrayList<ArrayList<FdrFriend>> children = new ArrayList<ArrayList<FdrFriend>>();
    
    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message2);

        context = this;
        mFdrApp = getFdrApplication();
        intent = getIntent();
        // Only a non-empty room_id loads the room from the database; otherwise the activity works
        // as a new conversation.
        if (this.getIntent().hasExtra("room_id")) {
        	String roomId = this.getIntent().getExtras().getString("room_id");
        	if (!FdrUtil.isNullOrEmpty(roomId)) {
        		SQLiteDatabase db = this.getWritableDatabase();            	
        		this.chatroom = new Chatroom(roomId);
        		this.chatroom.load(db);        
        		this.log(".onCreate : roomId=" + this.chatroom.roomId + ", groupId=" + this.chatroom.groupId);
        	}
        }
          
        list_index = (ExpandableListView)this.findViewById(R.id.lstFriendIndexes);
        list_scroll = (ListView)this.findViewById(R.id.lstFriendScroll);
        keyword = (EditText)this.findViewById(R.id.edtFilter);
        btnCancel = (Button)this.findViewById(R.id.btnCancel);
        btnOk = (Button)this.findViewById(R.id.btnOk);
        list_char = (TextView)this.findViewById(R.id.txtFriendIndexChar);
        
        adapter = new IndexAdapter();
        
        list_index.setAdapter(adapter);
        list_index.setGroupIndicator(null);
        list_index.setOnScrollListener(scroll_listener);
        
        list_scroll.setDivider(null);
        
        keyword.addTextChangedListener(keyword_listener);      
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        
        btnOk.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {
				log(".onClick : selected members=" + selectedFdrIds);
				// Drops ids that are already room members, so only new people count. Example: the
				// room has [a, b] and the selection is [b, c], which leaves [c]. If every checked
				// id was already a member, the size becomes 0 and the alert is shown.
				selectedFdrIds.removeAll(chatroom.fdrIdList);
				
				if (selectedFdrIds.size() == 0) {
					alert(R.string.MSG_NO_ACCOUNTS_CHOOSEN);
				} else if (!FdrUtil.isNullOrEmpty(chatroom.roomId) && chatroom.hasGroup) {
					Handler msgHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Message2Activity.this.setResult(Activity.RESULT_OK);
							finish();					
						}
					};
					chatroom.addMembers(selectedFdrIds, msgHandler, getThis());
					
				} else {
					// Otherwise the current members are appended back, so Message3Activity gets
					// the full list. Example: new ids [c] and room members [a, b] give [c, a, b].
					if (!FdrUtil.isNullOrEmpty(chatroom.roomId))
						selectedFdrIds.addAll(chatroom.getFdrIdList());
					
					Intent intent = new Intent(Message2Activity.this, Message3Activity.class);
					intent.putExtra(Extras.SELECTED_FDR_IDS, selectedFdrIds);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// Only one kind of content is forwarded, checked in this order: stream, then
					// text, then message id.
					if (uriSharing != null) {
						intent.putExtra(Intent.EXTRA_STREAM, uriSharing);
					} else if (txtSharing != null) {
						intent.putExtra(Intent.EXTRA_TEXT, txtSharing);
					} else if (!FdrUtil.isNullOrEmpty(msgId)) {
						intent.putExtra(Extras.MSG_ID, msgId);
					}
					
					startActivity(intent);
					finish();
				}
			}
		});
        
        // For a share intent, a stream takes priority over text, and the text has a fixed phrase
        // removed and is trimmed. Without a share action, a message id extra is kept for
        // forwarding.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
        	log(".onCreate : extra=" + intent.getExtras());	
        	if (intent.hasExtra(Intent.EXTRA_STREAM)) {
        		uriSharing = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);        		
        	} else if (intent.hasExtra(Intent.EXTRA_TEXT)) { 
        		txtSharing = intent.getExtras().get(Intent.EXTRA_TEXT).toString();
        		if (txtSharing != null)
        			txtSharing = txtSharing.replaceAll("Daum 지도앱 설치하기", "").trim();
        	}
        	
        } else if (intent.hasExtra(Extras.MSG_ID)) {
        	msgId = intent.getExtras().getString(Extras.MSG_ID);        	
        }
        
        // The first load runs with an empty filter, so it shows the favourites group and a
        // progress popup.
        new FriendTask().execute();
    }    
      
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void initData() {
    	groups.clear();
    	children.clear();
    }
    
    /**
     * Created on the main thread, so its messages run there and may touch views. It hides the side
     * index only if scrolling has stayed idle, and it always hides the letter popup.
     */
    Handler scroll_handler = new Handler() {
    	public void handleMessage(Message msg) {
    		if (scrollState == 0)
    			list_scroll.setVisibility(View.GONE);
    		
    		list_char.setVisibility(View.GONE);
    	}
    };
    
	private OnScrollListener scroll_listener = new OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
			
		}
	
		@Override
		public void onScrollStateChanged(AbsListView view, int state) {
			// A touch scroll shows the side index. Any other change, whether a fling or a return
			// to idle, schedules a hide after 2000 ms on a new Timer.
			if (scrollState != state) {
				if (state == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					list_scroll.setVisibility(View.VISIBLE);				
				} else {				
					Timer timer = new Timer();
					timer.schedule(new ScrollTask(), 2000);
				}
			}
			
			scrollState = state;
		}
	};
	
	/**
	 * Runs on a Timer thread, where views must not be touched, so it only posts an empty message
	 * to scroll_handler.
	 */
	class ScrollTask extends TimerTask {

		@Override
		public void run() {			
			scroll_handler.sendEmptyMessage(0);
		}
		
	}
	
	/**
	 * Each edit starts a new search; onPreExecute of the new task cancels the previous one.
	 */
	private TextWatcher keyword_listener = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			new FriendTask().execute();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	};
	
    class FriendTask extends AsyncTask<Long, ProgressDialog, Integer> {

    	/**
    	 * Evaluated when the task is constructed on the UI thread; with a filter typed, no
    	 * progress popup is shown, so keystrokes do not raise one each time.
    	 */
    	boolean hasKeyword = !FdrUtil.isNullOrEmpty(keyword.getText().toString());
    	int task_no = 0;
    	boolean canceled = false;
    	
	    @Override
	    protected void onCancelled() {
	    	canceled = true;
	    }
    	
        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread, so taskCount and taskPrev are changed only there.
        	taskCount++;
        	task_no = taskCount;
        	
        	if (taskPrev != null) {
        		taskPrev.cancel(true);
        	}
       		        	
        	taskPrev = this;

            if (!hasKeyword)
            	showProgressPopup();
        }

        /**
         * Builds the favourites group '★' first, then runs one query per index entry and skips
         * entries with no rows; it returns the number of groups. Without a filter, the letter
         * queries add is_favor = 0, so a favourite appears only under '★'. With a filter, the
         * favourites query is skipped and favourites appear under their own letter instead.
         */
        @SuppressLint("DefaultLocale")
		@Override
        protected Integer doInBackground(Long... arg) {
        	
            // Each of the first 14 entries pairs by position with firstSyllables/lastSyllables, which give
            // the first and last syllable of its range. After those come A to Z, then '1' for
            // digits and '#' for everything else.
            Character arrIndex[] = new Character[]{'ㄱ','ㄴ','ㄷ','ㄹ','ㅁ','ㅂ','ㅅ','ㅇ','ㅈ','ㅊ','ㅋ','ㅌ','ㅍ','ㅎ', 
            					'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','1','#'};
            Character firstSyllables[] = new Character[]{'가','나','다','라','마','바','사','아','자','차','카','타','파','하'};
            // Example for i = 1: the filter becomes first character between '나' and '닣', or equal
            // to the bare consonant 'ㄴ'.
            Character lastSyllables[] = new Character[]{'낗','닣','띻','맇','밓','삫','앃','잏','찧','칳','킿','팋','핗','힣'};
            
            Cursor cursor = null;  
            
            // Clears the shared lists before the query refills them. Tasks run one at a time, so
            // only this task touches the lists now.
            initData();
            
            try {
                SQLiteDatabase db = getReadableDatabase();
                
                // The favourites group is built only when the filter is empty.
                if (db.isOpen() && FdrUtil.isNullOrEmpty(keyword.getText().toString())) {
                	cursor = db.rawQuery("select * from vw_fdr_contacts c where is_block = 0" + 
                			" and is_favor = 1 and fdr_id is not null order by display_name", null);
                	
                	if (cursor.getCount() > 0) {                		                		
                		ArrayList<FdrFriend> array = new ArrayList<FdrFriend>();
	                	while (cursor.moveToNext()) {
	                		FdrContact contact = FdrContact.fromCursor(cursor);
	                		// Each row takes its contact's first account, then overwrites
	                		// contactId and name from the contact.
	                		FdrFriend friend = contact.fdrAccounts.get(0); 
	                		friend.contactId = contact.contactId;
	                		// After a reload, rows show what selectedFdrIds holds.
	                		friend.checked = selectedFdrIds.contains(friend.fdrId);
	                		friend.name = contact.displayName;
	                		array.add(friend);
	                	}
	                	groups.add('★');
	                	children.add(array);
                	}
                	
                	cursor.close();
                }
                
                for (int i = 0; i < arrIndex.length; i++) {
            		// Once the task is cancelled, the next index throws, and the catch empties the
            		// lists.
            		if (isCancelled())
            			throw new Exception("Canceled");
            		
                	StringBuilder sb = new StringBuilder();
                	String[] args = null;

                	sb.append("select * from vw_fdr_contacts c where is_block = 0");
                	
	                // Index positions: 0 to 13 are the consonant ranges, 14 ('A') to 39 ('Z') take
	                // the letter branch, 40 is '1' and 41 is '#'. The '#' case excludes every
	                // range covered by the other branches.
	                if (i < firstSyllables.length) {
	                	sb.append(" and (substr(display_name,1,1) between '" + firstSyllables[i] + "' and '" + lastSyllables[i] + "'");
	                	sb.append(" or substr(display_name,1,1) = '" + arrIndex[i] + "')");                    
	            	} else if (arrIndex[i].equals('1')) {
	                	sb.append(" and substr(display_name,1,1) between '0' and '9'");           
	            	} else if (arrIndex[i].equals('#')) {
	                	sb.append(" and substr(display_name,1,1) not between 'ㄱ' and 'ㅎ'");
	                	sb.append(" and substr(display_name,1,1) not between '가' and '힝'");
	                	sb.append(" and lower(substr(display_name,1,1)) not between 'a' and 'z'");                    
	                	sb.append(" and substr(display_name,1,1) not between '0' and '9'");
	                } else {                    
	                	// upper() files lowercase names under the same letter. Example: "anna"
	                	// becomes "ANNA", which matches 'A%'.
	                	sb.append(" and upper(display_name) like '" + arrIndex[i] + "%'");                    
	                }     
	                	                
	            	sb.append(" and fdr_id is not null");
	            	
	            	if (!FdrUtil.isNullOrEmpty(keyword.getText().toString())) {
	            		// keyword is bound as a parameter for both the name and the phone number match
	            		sb.append(" and (display_name like ?");
	            		sb.append(" or exists (select * from fdr_contacts_phone where contact_id = c.contact_id and number like ?))");
	            		// Wraps the filter so it matches anywhere; for example "kim" becomes
	            		// "%kim%" for both the name and the phone number.
	            		String pattern = "%" + keyword.getText() + "%";
	            		args = new String[]{pattern, pattern};
	            	} else {
	            		sb.append(" and is_favor = 0");
	            	}
	
	                sb.append(" order by display_name");
	                
	                if (db.isOpen()) {
	                	cursor = db.rawQuery(sb.toString(), args);
	                	
	                	if (cursor.getCount() > 0) {
	                		
	                		ArrayList<FdrFriend> array = new ArrayList<FdrFriend>();
			            	while (cursor.moveToNext()) {
			            		FdrContact contact = FdrContact.fromCursor(cursor);
			            		FdrFriend friend = contact.fdrAccounts.get(0); 
			            		friend.contactId = contact.contactId;
			            		friend.checked = selectedFdrIds.contains(friend.fdrId);
			            		friend.name = contact.displayName;
			            		array.add(friend);
			            	}
	                		groups.add(arrIndex[i]);
	                		children.add(array);
	                	}
	                	
	                	cursor.close();
	                }
                }
                                
            } catch(Exception ex) {
            	initData();
            	
            	// Logs the task number so overlapping tasks can be told apart. An emptied list
            	// makes the method return 0.
            	FdrUtil.log("fdr_s", "Friend Task(" + task_no + ") : " + ex.toString());            	
            } finally { 
            	FdrUtil.closeDb(cursor);
            }
            
            return groups.size();            
        }            

        @Override
        protected void onPostExecute(Integer count) {            
        	// Dismissed even when no popup was shown, which happens when a filter was typed. A
        	// cancelled task never reaches here, because AsyncTask calls onCancelled instead.
        	dismissProgressPopup();
        	
            if (count > 0) {          	
            	// The side index is rebuilt only for a non-empty result; on zero rows the previous
            	// ScrollAdapter stays in place.
            	list_scroll.setAdapter(new ScrollAdapter(R.layout.friend_scroll_item));
            }
            
            adapter.notifyDataChanged();
        }            
    }
    
	/**
	 * Works from copies of groups and children taken in the constructor and in notifyDataChanged.
	 * While a background task clears and refills the shared lists, the list view keeps its old
	 * data until onPostExecute calls notifyDataChanged.
	 */
	class IndexAdapter  extends BaseExpandableListAdapter {
        public class ChildViewHolder {  
            public ImageView photo;  
            public TextView name;  
            public TextView today;
            public CheckBox checkbox;
        }
        
        int groupLayout = R.layout.friend_index2;
        int childLayout = R.layout.friend_select_item;
        ArrayList<Character> _groups = new ArrayList<Character>();
        ArrayList<ArrayList<FdrFriend>> _children = new ArrayList<ArrayList<FdrFriend>>();
        LayoutInflater inflater;
        ImageHelper imgHelper;
        
        public IndexAdapter(){
            _groups = new ArrayList<Character>(groups);
            _children = new ArrayList<ArrayList<FdrFriend>>(children);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imgHelper = new ImageHelper(context);
        }
        
        /**
         * Called from onPostExecute on the UI thread; the copies must be taken before
         * notifyDataSetChanged, so the view redraws from the new data.
         */
        public void notifyDataChanged() {
            _groups = new ArrayList<Character>(groups);
            _children = new ArrayList<ArrayList<FdrFriend>>(children);
    		notifyDataSetChanged();
        }
        
		@Override
		public FdrFriend getChild(int groupPosition, int childPosition) {
			return _children.get(groupPosition).get(childPosition);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions; hasStableIds returns false to match.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return _children.get(groupPosition).size();
		}

		@Override
		public Character getGroup(int groupPosition) {
			return _groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return _groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			
			View view = convertView;
		        
			if (view == null)
				view = inflater.inflate(groupLayout, null);
					
			TextView txtIndex = (TextView)view.findViewById(R.id.friend_index);
			
			// The favourites group shows a fixed label instead of the star character.
			if (getGroup(groupPosition).equals('★'))
				txtIndex.setText("즐겨찾기");
			else
				txtIndex.setText(getGroup(groupPosition).toString());
			
			// Expanding each group as it is drawn keeps every group open, so the list reads as one
			// flat, sectioned list.
			list_index.expandGroup(groupPosition);
			
			return view;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {	
			final View view;  
			ChildViewHolder holder;  
			
            if (convertView == null) { 
                view = inflater.inflate(childLayout, null);  
                                
                holder = new ChildViewHolder();  
                holder.photo = (ImageView)view.findViewById(R.id.imgPhoto);  
                holder.name = (TextView)view.findViewById(R.id.txtName);  
                holder.today = (TextView)view.findViewById(R.id.txtToday);
                holder.checkbox = (CheckBox)view.findViewById(R.id.chkSelect);
                
                // Attached once per inflated row. Because rows are recycled for other friends, the
                // listener reads its friend from the checkbox tag each time instead of capturing
                // one.
                holder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						FdrFriend friend = (FdrFriend)buttonView.getTag();
						
						if (friend != null) {
							friend.checked = isChecked;
							String fdrId = friend.fdrId;
							
					        if (isChecked) {
					        	if (!selectedFdrIds.contains(fdrId))
					        		selectedFdrIds.add(fdrId);                
					        } else {
					        	selectedFdrIds.remove(fdrId);
					        }
						}
					}
				});
                
                view.setTag(holder);  
            } else { 
                view = convertView;  
                holder = (ChildViewHolder) view.getTag();  
            }
            
            FdrFriend friend = getChild(groupPosition, childPosition);
            
            friend.setThumbAsync(holder.photo, 39.6);
            holder.name.setText(friend.name);
            holder.today.setText(friend.today);
            // The tag must be set before setChecked, because setChecked can fire the listener;
            // with the old tag, a recycled row would write the new state into the previous friend.
            holder.checkbox.setTag(friend);
            holder.checkbox.setChecked(friend.checked);
            // The status line is shown only when it has text.
            FdrUtil.switchVisibility(holder.today, !FdrUtil.isNullOrEmpty(holder.today.getText().toString()));
            
            // Members already in the room get a disabled, forced-checked box and no row click. If
            // setChecked(true) changes the box, the listener adds their id to selectedFdrIds, and
            // the OK handler's removeAll drops it again.
            if (!chatroom.fdrIdList.contains(friend.fdrId)) {
            	holder.checkbox.setEnabled(true);
		        view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row's tag is the holder set when the row was inflated, so a click on
						// the row toggles the box and goes through the same listener.
						ChildViewHolder holder = ((ChildViewHolder)v.getTag());					
						holder.checkbox.setChecked(!holder.checkbox.isChecked());					
					}
		        });
            } else {
            	view.setOnClickListener(null);
            	holder.checkbox.setEnabled(false);
            	holder.checkbox.setChecked(true);
            }
		        
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
    
    /**
     * Feeds the side index bar, with one cell per group character.
     */
    class ScrollAdapter extends BaseAdapter {
    	int layout = 0;
    	// A copy made on the UI thread, so the count changes only with a new adapter.
    	ArrayList<Character> _groups = new ArrayList<Character>(groups);
    	LayoutInflater linflater;
    	
    	public ScrollAdapter(int layout) {

    		this.layout = layout;
    		linflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
		
		@Override
		public int getCount() {
			return _groups.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Character getItem(int position) {
			return _groups.get(position);				
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
												
		    if (view == null) {   
		    	view = linflater.inflate(layout, parent, false);
		    }
		    
		    LayoutParams param = view.getLayoutParams();
		    // Splits the bar's height evenly. Example: a 600 px bar with 12 groups gives 50 px per
		    // cell, using integer division. The adapter exists only when count > 0, so the divisor
		    // is never zero here.
		    param.height =  list_scroll.getHeight() / list_scroll.getCount();
		    view.setLayoutParams(param);
		    
		    TextView txtIndex = (TextView)view.findViewById(R.id.friend_scroll_index);		    
		    txtIndex.setText(getItem(position).toString());
		    txtIndex.setTag(position);
		    
		    txtIndex.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the position from the tag, jumps the main list to that group and shows
					// its character in the popup. ScrollTask hides the popup after 1000 ms, and it
					// also hides the bar if scrolling is idle.
					int position = Integer.parseInt(v.getTag().toString());
					list_index.setSelectedGroup(position);
					list_char.setText(getItem(position).toString());
					list_char.setVisibility(View.VISIBLE);
					
					Timer timer = new Timer();
					timer.schedule(new ScrollTask(), 1000);
				}
		    });
		    	    
			return view;
		}
    }
    
}
