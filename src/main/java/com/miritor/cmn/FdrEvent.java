/*
 * Holds the settings of one named event and stores them as rows in fdr_config. Each setter writes
 * the row first and then updates the matching public field. The getters that take a database read
 * the stored row, not the field. Row keys are built from the lowercased name, so name must be set
 * before reading or writing. Without it, reads run no query and writes are skipped.
 */
package com.miritor.cmn;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class FdrEvent
{
	final String KEY_POPUP_DISABLED = "popupdisabled";
	final String KEY_EXPIRATION_DAYS = "expirationdays";
	final String KEY_VERSION = "version"; 

	public String name;
	public String url;
	public int version = 0;
	public int expirationDays = 1;
	public int status = 0;
	public boolean popupDisabled = false;
	public boolean flag0 = false;
	public boolean flag1 = false;
	public boolean flag2 = false;
	
	public long getExpirationMillis()
	{
		// The 24L literal makes the arithmetic long. For example, 30 days is 2,592,000,000 ms,
		// which would overflow an int.
		return expirationDays*24L*60*60*1000;
	}

	public long getExpirationMillis(SQLiteDatabase rDb)
	{
		return getExpirationDays(rDb)*24L*60*60*1000;
	}

	public boolean getPopupDisabled(SQLiteDatabase rDb)
	{
		// True only when the stored value is exactly "Y", which is what setPopupDisabled writes
		// for true.
		return getValue(rDb, KEY_POPUP_DISABLED).equals("Y");
	}

	public int getExpirationDays(SQLiteDatabase rDb)
	{
		int result = 1;
		try
		{
			// A missing, unparsable or failed read falls back to 1 day.
			result = Integer.parseInt(getValue(rDb, KEY_EXPIRATION_DAYS));
		}
		catch(Exception e)
		{
		}
		return result;
	}

	public int getVersion(SQLiteDatabase rDb)
	{
		int result = 0;
		try
		{
			// Falls back to 0 on any failure.
			result = Integer.parseInt(getValue(rDb, KEY_VERSION));
		}
		catch(Exception e)
		{
		}
		return result;
	}

	public boolean getFlag(SQLiteDatabase rDb, int index)
	{
		// Index 1 reads the key "flag1", stored as "<name>_flag1".
		return getValue(rDb, "flag"+index).equals("Y");
	}

	public void setPopupDisabled(SQLiteDatabase wDb, boolean value)
	{
		setValue(wDb, KEY_POPUP_DISABLED, (value?"Y":"N"));
		popupDisabled = value;
	}

	public void setExpirationDays(SQLiteDatabase wDb, int days)
	{
		setValue(wDb, KEY_EXPIRATION_DAYS, Integer.toString(days));
		expirationDays = days;
	}

	public void setVersion(SQLiteDatabase wDb, int version)
	{
		setValue(wDb, KEY_VERSION, Integer.toString(version));
		this.version = version; 
	}
	
	public void setFlag(SQLiteDatabase wDb, int index, boolean value)
	{
		setValue(wDb, "flag"+index, (value?"Y":"N"));
		// Only indexes 0 to 2 are mirrored into fields; other indexes are only persisted.
		switch (index)
		{
			case 0: this.flag0 = value; break;
			case 1: this.flag1 = value; break;
			case 2: this.flag2 = value; break;
			default: break;
		}
	}

	String getValue(SQLiteDatabase rDb, String key) throws SQLException
	{
		String configKey = getConfigKey(key);
		// Stays empty when no name is set or no row is found.
		String result = new String();

		if (!configKey.equals(""))
		{
			Cursor cursor = null;
			try
			{
				cursor = rDb.rawQuery("select cfg_value from fdr_config where cfg_key = ?", new String[] { configKey });
				if (cursor.moveToNext())
				{
					result = cursor.getString(0);
				}
			}
			finally
			{
				// The cursor is closed even if the query throws.
				FdrUtil.closeDb(cursor);
			}
		}
		return FdrUtil.strFilter(result);
	}

	boolean setValue(SQLiteDatabase wDb, String key, String value) throws SQLException
	{
		boolean result = false;

		ContentValues rows = new ContentValues();
		String configKey = getConfigKey(key);

		if (!configKey.equals(""))
		{
			rows.put("cfg_value", value);

			int affected_rows = -1;
			try
			{
				// Works as an upsert: update first, insert when no row changed. A failed update is
				// logged and leaves -1, so an insert is attempted instead.
				affected_rows = wDb.update("fdr_config", rows, "cfg_key=?", new String[] { configKey });
			}
			catch (Exception e)
			{
				FdrUtil.log(e);
			}

			// no existing row was updated, so insert a new one
			if (affected_rows < 1)
			{
				// The key column is added only for the insert; the update matches on it through
				// the where clause.
				rows.put("cfg_key", configKey);

				long row_id = -1;
				try
				{
					row_id = wDb.insert("fdr_config", null, rows);
				}
				catch (Exception e)
				{
					FdrUtil.log(e);
				}

				// insert returns -1 on failure, and successful row ids start at 1.
				if (row_id > 0)
				{
					result = true;
				}
			}
			else if (affected_rows == 1)
			{
				result = true;
			}
		}
		return result;
	}

	// config key is "<event name in lower case>_<key>", or "" if the name is not set
	private String getConfigKey(String key)
	{
		String configKey = "";
		try
		{
			// For example, name "Spring" with key "version" gives "spring_version". A null name
			// throws here and yields "". Names that differ only in case share the same rows.
			configKey = this.name.toLowerCase()+"_"+key;
		}
		catch(Exception e)
		{
		}
		return configKey;
	}

}
