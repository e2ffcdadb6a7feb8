/*
 * Base CursorAdapter whose rows come from a raw SQL query held together with its arguments and
 * database. reload() runs that query on a background thread and swaps the result in on the UI
 * thread through reload(Cursor), where changeCursor closes the cursor it replaces. releaseCursor
 * marks the adapter released and drops the current cursor; a query still running at that point
 * closes its result instead of showing it.
 */
package com.miritor.cmn;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.CursorAdapter;

/**
 * SQLite query で表示する CursorAdapter の抽象クラス
 *
 */
public abstract class AFdrCursorListAdapter extends CursorAdapter  {

	protected Context context;
	protected SQLiteDatabase db;
	
	protected String query;
	protected String[] args;

	protected int layoutId;

	protected LayoutInflater inflater;

	private boolean released = false;
	
	public AFdrCursorListAdapter(Context context, Cursor c, int layoutId, String query, String[] args, SQLiteDatabase db) {
		super(context, c);
		
		this.context = context;
		this.layoutId = layoutId;
		
		this.query = query;
		this.args = args;
		this.db = db;
		
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * カーソルをリ・ロードする。
	 * SQLite query を　AsyncTaskで実行する。
	 */
	public void reload() {
		// The database, query and arguments are read when execute is called, so later calls to
		// setQuery or setArgs apply only to the next reload.
		new AsyncTask<Object, Void, Cursor>() {
			SQLiteDatabase db;
			@Override
			protected Cursor doInBackground(Object... params) {		
				db = (SQLiteDatabase)params[0];
				String query = (String)params[1];
				String[] args = (String[])params[2];
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(query, args);
				} catch (Exception e) {
					FdrUtil.log(e);
				}
				return cursor;
			}
			@Override
			protected void onPostExecute(Cursor result) {
				// A failed query returns null and leaves the current cursor in place. A query that
				// ends after releaseCursor closes its cursor.
				if (result != null && released) {
					result.close();
				} else if (result != null) {
					reload(result);
				}
			}
		}.execute(db, query, args);
	}
	
	/**
	 * カーソルをリ・ロードする。
	 * @param cursor
	 */
	public void reload(Cursor cursor) {
		
		try {
			// A null cursor leaves the adapter with no rows, which is how releaseCursor empties
			// it.
			changeCursor(cursor);
		} catch (Exception e) {
			FdrUtil.log(e);
		}
		
	}

	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}

	public String[] getArgs() {
		return args;
	}
	
	public void setArgs(String[] args) {
		this.args = args;
	}
	
	/**
	 * カーソルリソース解除
	 */
	public void releaseCursor() {
		released = true;
		reload(null);
	}
	
}
