/*
 * Builds the settings menu. Each entry of the config_menu string array is paired with the activity
 * class at the same index in arrClass and with an icon named icon_set_ plus its one-based
 * position, then handed to MenuListAdapter. The list is rebuilt in onResume rather than onCreate,
 * so the new-notice badge follows FdrMainActivity.hasNewNotice each time the screen comes back to
 * the front. In dev-test mode the options menu adds two debugging entries.
 */
package com.miritor.config;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miritor.R;
import com.miritor.cmn.AFdrActivity;
import com.miritor.cmn.FdrMainActivity;
import com.miritor.cmn.FdrOption;
import com.miritor.cmn.QueryerActivity;
import com.miritor.friends.etc.ContactsManager;
import com.miritor.obj.MenuListAdapter;
import com.miritor.obj.MenuListItem;

import java.util.ArrayList;

/**
 * 환경설정 메인
 */
public class ConfigMain extends AFdrActivity {

	/**
	 * The order must match R.array.config_menu, because init uses the same index i for label, icon
	 * and class. A string array longer than this one would throw ArrayIndexOutOfBoundsException.
	 */
	Class<?>[] arrClass = {
		Profile.class,
		ConfigPassword.class,
		ConfigAlert.class,
		ConfigFriends.class,
		ConfigInvite.class,
		ConfigDisplay2.class,
		Notice.class,
		Help.class,
		ConfigVersion.class,
		ConfigAccount.class,
	};
	
	ListView list;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_main);
		
		list = (ListView) findViewById(R.id.config_main_list);
		list.setDividerHeight(1);		
	}
	
	void init() {
		// 메뉴 항목을 만든다.
		String[] arrMenu = this.getResources().getStringArray(R.array.config_menu);
		ArrayList<MenuListItem> items = new ArrayList<MenuListItem>();
		MenuListItem item;
		for (int i=0; i<arrMenu.length; i++) {
			item = new MenuListItem(arrMenu[i], null, getResources().getIdentifier("icon_set_" + (i+1), "drawable", "com.miritor"), null, arrClass[i]);
			// Index 6 is Notice.class. When a new notice is flagged, the item is rebuilt with the
			// badge text N in place of null.
			if (i == 6 && FdrMainActivity.hasNewNotice) {
				item = new MenuListItem(arrMenu[i], null, getResources().getIdentifier("icon_set_" + (i+1), "drawable", "com.miritor"), "N", arrClass[i]);				
			}
			items.add(item);
		}
		list.setAdapter(new MenuListAdapter(this, items));
	}
	

	protected void onResume() {
		super.onResume();
		// A new adapter replaces the old one on every resume. For example, after returning from
		// Notice the badge disappears if hasNewNotice has been cleared in the meantime.
		init();
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean rc = super.onCreateOptionsMenu(menu);
		// Both items are added only when FdrOption.isDevTest() is true. Returning true then makes
		// the menu show even if the superclass returned false.
		if (FdrOption.isDevTest()) {
			menu.add(0, 101093, 0, "Queryer");
			menu.add(0, 101094, 0, "ClearFriends");
			rc = true;
		}
		return rc;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = super.onOptionsItemSelected(item);
		// Outside dev-test mode the superclass result is returned unchanged. Inside it, ids other
		// than the two below return false.
		if (FdrOption.isDevTest()) {
			
			switch(item.getItemId()) {
			// 쿼리
			case 101093:
				Intent intent = new Intent(this, QueryerActivity.class);
				startActivity(intent);
				rc = true; break;
			// 친구를 지우고
			case 101094:
				SQLiteDatabase db = this.getReadableDatabase();
				ContactsManager.clearFriends(db, false);	
				rc = true; break;
			default:
				rc = false;
			}

		}
		return rc;
	}
	
	
	/**
	 * This adapter inflates the given layout itself and maps each row position straight to
	 * arrClass; init uses MenuListAdapter instead.
	 */
	class MenuAdapter extends BaseAdapter {
	
		Context context = null;
		int layout = 0;
		private String[] arrMenu;
	
		LayoutInflater linflater;
	
		public MenuAdapter(Context c, int layout) {
			this.context = c;
			this.layout = layout;
			arrMenu = c.getResources().getStringArray(R.array.config_menu);
			linflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		public int getCount() {
			return arrMenu.length;
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public String getItem(int position) {
			return arrMenu[position];
		}
		
		public int getIcon(int position) {
			Resources res = getResources();
			// Icon names are one-based: row 0 loads icon_set_1.
			int resourcesId = res.getIdentifier("icon_set_" + (position+1), "drawable", "com.miritor");
			return resourcesId;
		}
	
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View row = null;
			try {
				if (convertView == null) {
					convertView = linflater.inflate(layout, parent, false);
				}
				row = convertView;
				row.setTag(position);

				ImageView icon = (ImageView) row.findViewById(R.id.config_main_icon);
				TextView text = (TextView) row.findViewById(R.id.config_main_text);
				
				icon.setImageResource(getIcon(position));
				text.setText(getItem(position));
	
				// 선택시 발생하는 이벤트 처리
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						// The tag set in getView holds the row position, which indexes arrClass
						// directly; for example, row 4 opens ConfigInvite.
						int position =  Integer.parseInt(v.getTag().toString());
						
						// 액티비티를 화면에 표시
						Intent intent = new Intent(ConfigMain.this, arrClass[position]);
						startActivityForResult(intent, 0);
					}
				});
			} catch (Exception ex) {
				log(".MenuAdapter.getView", ex);
			}
			return row;
		}
	
	}

}
