/*
 * Models one friend row of the fdr_friends table and moves it between SQLite, contacts and images.
 * The static lookups run a query and build an instance through fromCursor, which reads whichever
 * columns the query returned. load fills an existing instance from its row and lets a linked
 * contact's display name replace the stored name. insert writes the fields back as an
 * update-or-insert. The remaining methods turn the friend into an FdrContact, or fetch its
 * thumbnail and photo, using the friend's own image first and the linked contact's thumbnail
 * otherwise.
 */
package com.miritor.cmn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

public class FdrFriend {
	public String fdrId = new String();
	public String callId = new String();
	public String name = new String();
	public String number = new String();
	public String photoPath = new String();
	public String thumbPath = new String();
	public String today = new String();
	public String status = new String();
	public boolean favorite = false;
	public boolean blocked = false;
	/**
	 * Read from the row by load and written by insert; fromCursor leaves it at 0.
	 */
	public int flag = 0;
	
	public boolean neo = false;
	/**
	 * Stays 0 unless a query or load finds a linked contact row; getThumb and setThumbAsync pass
	 * it on when there is no thumbPath.
	 */
	public long contactId = 0;
	public boolean checked = false;
	
	public FdrFriend(String fdrId) {
		this.fdrId = fdrId;
	}

	/**
	 * Returns null for an empty id or an unknown id. The inner query limits the match to one row,
	 * so a number shared by several contacts gives a single result. ifnull makes the contact's
	 * display name win over the stored friend name. Favorite and blocked are read from
	 * fdr_contacts here, not from fdr_friends.
	 */
	public static FdrFriend getFriendFromDbById(String fdrId, SQLiteDatabase rDb) {
		String[] args = null;
		FdrFriend ret = null;
		
		do {
			// The do/while(false) block lets break skip straight to the return.
			if(FdrUtil.isNullOrEmpty(fdrId))
				break;
			
			args = FdrUtil.formatQueryArg(fdrId);
			
			StringBuilder q = new StringBuilder();
			q.append("select fdr_id, number, ifnull(c.display_name,f.name) as name, today, photo_path, thumb_path, status, c.is_favor, c.is_block, c.contact_id, call_id");
			q.append(" from ");
			q.append("(select f.*, p.contact_id from fdr_friends f left outer join fdr_contacts_phone p on f.number = p.number where f.fdr_id = ? limit 1)");
			q.append(" f");
			q.append(" left outer join fdr_contacts c on f.contact_id = c.contact_id");
			
			Cursor cursor = null;
			try {
				cursor = rDb.rawQuery(q.toString(), args);
				if(cursor.moveToNext()) {
					ret = FdrFriend.fromCursor(cursor);
				}
				cursor.close();
			} finally {
				// Closing in finally also covers a rawQuery or fromCursor that throws before the
				// close above.
				FdrUtil.closeDb(cursor);
			}
		} while(false);
		
		return ret;
	}
	
	/**
	 * Reads only the fdr_friends row, with no contact join, so contactId stays 0 and the name is
	 * the stored one, or the number through fromCursor's fallback. Unlike the lookup above, it
	 * does not check for an empty id first.
	 */
	public static FdrFriend getFriendRowFromDbById(String fdrId, SQLiteDatabase db) {
		String[] args = null;
		FdrFriend ret = null;
		
		args = FdrUtil.formatQueryArg(fdrId);

		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select fdr_id, number, name, today, photo_path, thumb_path, status, is_favor, is_block, call_id from fdr_friends where fdr_id = ?", args);
			if(cursor.moveToNext()) {
				ret = FdrFriend.fromCursor(cursor);
			}
			cursor.close();
		} finally {
			FdrUtil.closeDb(cursor);
		}
		
		return ret;
	}
	
	/**
	 * Exact match on the number column; if several friends share a number, only the first row
	 * returned is used.
	 */
	public static FdrFriend getFriendFromDbByNumber(String number, SQLiteDatabase db) {
		String[] args = null;
		FdrFriend ret = null;
		
		args = FdrUtil.formatQueryArg(number);
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select fdr_id, number, name, today, photo_path, thumb_path, status, is_favor, is_block, call_id from fdr_friends where number = ?", args);
			if(cursor.moveToNext()) {
				ret = FdrFriend.fromCursor(cursor);
			}
			cursor.close();
		} finally {
			FdrUtil.closeDb(cursor);
		}
		
		return ret;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("fdrId=").append(fdrId);
		sb.append(", callId=").append(callId);
		sb.append(", number=").append(number);
		sb.append(", name=").append(name);
		sb.append(", today=").append(today);
		sb.append(", photoPath=").append(photoPath);
		sb.append(", thumbPath=").append(thumbPath);
		sb.append(", status=").append(status);
		sb.append(", favor=").append(favorite);
		sb.append(", block=").append(blocked);
		
		return sb.toString();
	}
	
	
	/**
	 * Requires a cursor already positioned on a row that has an fdr_id column. Every other column
	 * is read only when getColumnIndex finds it, so one method serves both the joined and the
	 * plain queries. Columns that are absent keep the field defaults: empty strings, false and 0.
	 */
	public static FdrFriend fromCursor(Cursor cursor) {
		FdrFriend friend = null;
		
		if(cursor != null) {
			friend = new FdrFriend(cursor.getString(cursor.getColumnIndex("fdr_id")));
			
			if(cursor.getColumnIndex("name") > -1) {
				friend.name = cursor.getString(cursor.getColumnIndex("name"));
			}
			
			if(cursor.getColumnIndex("number") > -1) {
				friend.number = FdrUtil.strFilter(cursor.getString(cursor.getColumnIndex("number")));
			}
			
			if(cursor.getColumnIndex("photo_path") > -1) {
				friend.photoPath = cursor.getString(cursor.getColumnIndex("photo_path"));
			}
			
			if(cursor.getColumnIndex("thumb_path") > -1) {
				friend.thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
			}
			
			if(cursor.getColumnIndex("is_block") > -1) {
				friend.blocked = cursor.getInt(cursor.getColumnIndex("is_block")) == 1;
			}
			
			if(cursor.getColumnIndex("is_favor") > -1) {
				friend.favorite = cursor.getInt(cursor.getColumnIndex("is_favor")) == 1;
			}
			
			if(cursor.getColumnIndex("status") > -1) {
				friend.status = cursor.getString(cursor.getColumnIndex("status"));
			}
			
			if(cursor.getColumnIndex("contact_id") > -1) {
				friend.contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
			}
			
			if(cursor.getColumnIndex("call_id") > -1) {
				friend.callId = cursor.getString(cursor.getColumnIndex("call_id"));
			}
			
			if(cursor.getColumnIndex("today") > -1) {
				friend.today = cursor.getString(cursor.getColumnIndex("today"));
			}
			
			// A null or empty name falls back to the number, so lists always have something to
			// show.
			if(FdrUtil.isNullOrEmpty(friend.name)) {
				friend.name = friend.number;
			}
		}
		
		return friend;
	}
	
	/**
	 * Returns true only when the fdr_friends row exists. The select * relies on every column named
	 * below being present in the table. SQL and other errors are logged, and the method then
	 * returns false with some fields possibly already overwritten. contactId is not reset when no
	 * contact row matches.
	 */
	public boolean load(SQLiteDatabase rDb) {
		String query = null;
		Cursor cursor = null;
		Cursor cursor2 = null;
		boolean ret = false;
		
		do {
			if(FdrUtil.isNullOrEmpty(fdrId))
				break;
			
			try {
				query = "select * from fdr_friends where fdr_id = ?";
				cursor = rDb.rawQuery(query, new String[] { fdrId });
				
				if(cursor.moveToNext()) {
					this.name = cursor.getString(cursor.getColumnIndex("name"));
					this.number = cursor.getString(cursor.getColumnIndex("number"));
					this.blocked = cursor.getInt(cursor.getColumnIndex("is_block")) == 1;
					this.favorite = cursor.getInt(cursor.getColumnIndex("is_favor")) == 1;
					this.photoPath = cursor.getString(cursor.getColumnIndex("photo_path"));
					this.thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
					this.today = cursor.getString(cursor.getColumnIndex("today"));
					this.flag = cursor.getInt(cursor.getColumnIndex("flag"));

					query = "select c.display_name, c.contact_id from fdr_contacts c, fdr_contacts_phone p where c.contact_id = p.contact_id and p.fdr_id = ? limit 1";
					
					cursor2 = rDb.rawQuery(query, new String[] { this.fdrId });
					// Only a non-empty contact display name replaces the stored name; contactId is
					// taken whatever the name is.
					if(cursor2.moveToNext()) {
						if(!FdrUtil.isNullOrEmpty(cursor2.getString(0)))
							this.name = cursor2.getString(0);
						
						this.contactId = cursor2.getLong(1);
					}
					cursor2.close();
					
					// default name
					if(this.fdrId.equals(FdrManager.vars.userId)) {
						this.name = FdrManager.vars.fdrName;
					} else {
						// Other friends fall back to the number only when neither the row nor the
						// contact supplied a name.
						if(FdrUtil.isNullOrEmpty(this.name)) {
							this.name = this.number;
						}
					}
					
					ret = true;
				}
				cursor.close();
			} catch(SQLiteException e) {
				FdrUtil.log(e);
			} catch(Exception e) {
				FdrUtil.log(getClass().getSimpleName() + ".load : ", e);
			} finally {
				FdrUtil.closeDb(cursor);
				FdrUtil.closeDb(cursor2);
			}
		} while(false);
		
		return ret;
	}
	
	/**
	 * Tries an update first and inserts only when no row changed, adding fdr_id to the values just
	 * for the insert. It returns true without writing anything for the user's own id, and also
	 * when the except-me option is on and the number equals the user's phone number. It returns
	 * false for an empty id or when the insert returns a row id of 0 or less.
	 */
	public boolean insert(SQLiteDatabase db) {
		boolean ret = false;
		
		FdrUtil.log(getClass().getSimpleName() + ".insert : thumb_path=" + thumbPath);
		
		do {
			if(FdrUtil.isNullOrEmpty(fdrId))
				break;
			
			if(fdrId.equals(FdrManager.vars.userId)) {
				ret = true;
				break;
			}
			
			ContentValues cv = new ContentValues();
			
			cv.put("name", name);
			
			if(number != null) {
				if(FdrOption.isExceptMe() && number.equals(FdrManager.vars.phoneNumber)) {
					ret = true;
					break;
				}
				// An empty number is left out of the values, so an update keeps the number column
				// as it is.
				if(!FdrUtil.isNullOrEmpty(number))
					cv.put("number", number);
			}
			
			cv.put("photo_path", photoPath);
			cv.put("thumb_path", thumbPath);
			cv.put("is_favor", favorite ? 1 : 0);
			cv.put("is_block", blocked ? 1 : 0);
			cv.put("flag", flag);
			
			int rows = db.update("fdr_friends", cv, "fdr_id=?", FdrUtil.formatQueryArg(fdrId));
			if(rows > 0) {
				ret = true;
				// Only the update branch clears the image cache for this id; the insert branch
				// leaves it alone.
				ImageHelper.clearFdrCache(fdrId);
			} else {
				cv.put("fdr_id", fdrId);
				if(db.insert("fdr_friends", null, cv) > 0)
					ret = true;
			}
		} while(false);
		
		return ret;
	}
	
	/**
	 * Number becomes the single mobile phone entry only when it is non-empty. The friend object
	 * itself is added to fdrAccounts, so the contact refers back to this instance.
	 */
	public FdrContact convToFdrContact() {
		FdrContact contact = new FdrContact(this.contactId);
		contact.fdr = true;
		contact.displayName = this.name;
		contact.fdrId = this.fdrId;
		contact.today = this.today;
		contact.photoPath = this.photoPath;
		contact.thumbPath = this.thumbPath;
		if(!FdrUtil.isNullOrEmpty(this.number)){
			contact.phones.add(new FdrContact.FdrContactPhone(contact.contactId, Phone.TYPE_MOBILE, this.number));
		}
		contact.favorite = this.favorite;
		contact.blocked = this.blocked;
		contact.fdrAccounts.add(this);
		return contact;
	}
	
	/**
	 * With a non-empty thumbPath the friend's own thumbnail, keyed by fdrId, is used; otherwise
	 * the contact thumbnail for contactId, which may be 0, is used.
	 */
	public Bitmap getThumb(double dipSize) {
		Bitmap ret = null;
		Context context = FdrManager.getAppContext();
		ImageHelper imgHelper = new ImageHelper(context);
		
		if(!FdrUtil.isNullOrEmpty(this.thumbPath)) {
			ret = imgHelper.getFdrThumb(this.fdrId, this.thumbPath, dipSize);
		} else {
			ret = imgHelper.getContactThumb(this.contactId, dipSize);
		}
		
		return ret;
	}
	
	/**
	 * Makes the same choice as getThumb, but loads into the view asynchronously and returns the
	 * helper's task.
	 */
	public ImageHelper.BitmapAsyncTask setThumbAsync(ImageView imageView, double dipSize) {
		ImageHelper.BitmapAsyncTask ret = null;
		
		Context context = FdrManager.getAppContext();
		ImageHelper imgHelper = new ImageHelper(context);
		
		if(!FdrUtil.isNullOrEmpty(this.thumbPath)) {
			ret = imgHelper.setFdrThumbBitmapAsync(imageView, this.fdrId, this.thumbPath, dipSize);
		} else {
			ret = imgHelper.setContactThumbBitmapAsync(imageView, this.contactId, dipSize);
		}
		
		return ret;
	}
	
	/**
	 * Downloads photoPath once into the cache and returns the local path, or "" when photoPath is
	 * empty or any step throws. For example, fdrId "abc" maps to cacheRootDir + "/fdr/abc_.png".
	 */
	public String getPhotoPath() {
		File f = null;
		
		try {
			do {
				String url = null;
				
				if(!FdrUtil.isNullOrEmpty(this.photoPath)) {
					url = this.photoPath;
				} else {
					break;
				}
				
				String dirPath = FdrManager.cacheRootDir + "/fdr/";
				File dirFile = new File(dirPath);
				// The result of mkdirs is not checked; if the folder cannot be made, the
				// FileOutputStream throws and the catch returns "".
				if(!dirFile.exists())
					dirFile.mkdirs();
				
				StringBuilder sb = new StringBuilder();
				sb.append(dirPath);
				sb.append(this.fdrId);
				sb.append("_");
				sb.append(".png");
				dirPath = sb.toString();
				f = new File(dirPath);
				
				// An existing file is reused as it is, even if photoPath has changed since it was
				// written.
				if(!f.exists()) {
					Bitmap bmp = ImageHelper.fromURL(url);
					FileOutputStream fos = new FileOutputStream(f);
					try {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					} finally {
						fos.close();
					}
				}
			} while(false);
			
			if(f != null && f.exists()) {
				return f.getAbsolutePath();
			}
		} catch(Exception e) {
			// A failed download leaves no file behind, so the next call tries again.
			if(f != null) f.delete();
		}
		
		return "";
	}
	
}
