/*
 * Defines and maintains the SQLite schema of fdr.db: messages, chat rooms, notices, key/value
 * config, contacts and their phone numbers, friends, favorites, blocks, call logs and invites,
 * plus three views that merge contacts with friends. SQLiteOpenHelper calls onCreate for a new
 * database and onUpgrade when the stored version is below FDR_DB_VERSION. onUpgrade drops only
 * what its version checks name and then reruns onCreate. Every statement there uses "if not
 * exists", so objects that were not dropped keep their old definition and their rows. Views must
 * be created after the tables and views they read, so the order in onCreate matters. The static
 * clearFdrDb and removeFdrDb work on any open database.
 */
package com.miritor.cmn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FdrDbHelper extends SQLiteOpenHelper
{
	public static final String FDR_DB = "fdr.db";
	/**
	 * Raising this number makes the next open call onUpgrade. A changed definition of an existing
	 * table or view takes effect only if onUpgrade also drops it, because onCreate skips objects
	 * that already exist.
	 */
	public static final int FDR_DB_VERSION = 29;

	private FdrDbHelper(Context context)
	{
		super(context, FDR_DB, null, FDR_DB_VERSION);
	}

	/**
	 * Returns a new helper on every call; this class keeps no shared instance.
	 */
	public static FdrDbHelper create(Context context)
	{
		return new FdrDbHelper(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		log(".onCreate");
		db.execSQL(getFdrMsgQuery());
		db.execSQL(getFdrMsgFriendsQuery());
		db.execSQL(getFdrChatroomQuery());
		db.execSQL(getFdrNotiQuery());
		db.execSQL(getFdrConfigQuery());
		db.execSQL(getFdrContactsQuery());
		db.execSQL(getFdrContactsPhoneQuery());
		// Created after fdr_contacts_phone, the table it selects from.
		db.execSQL(getVwFdrContactsPhoneQuery());
		db.execSQL(getFdrFriendsQuery());
		db.execSQL(getVwFdrContactsFriendsQuery());
		// Must follow vw_fdr_contacts_phone, fdr_contacts and fdr_friends, which this view reads.
		db.execSQL(getVwFdrContactsListQuery());
		db.execSQL(getFdrFavoriteQuery());		
		db.execSQL(getFdrBlockQuery());
        db.execSQL(getFdrCallLogQuery());
        db.execSQL(getFdrCallLogTempQuery());
		
		// The invite table needs two statements (table and index), so it is built in its own
		// method.
		createFdrInvite(db);		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		FdrUtil.log("FdrDbHelper.onUpgrade(): oldVersion="+oldVersion+", newVersion="+newVersion);

		log(".onUpgrade: oldVersion="+oldVersion+", newVersion="+newVersion);
		// Databases older than version 20 lose every object that removeFdrDb lists, and onCreate
		// then rebuilds them empty. Tables it does not list, such as fdr_msg_friends, fdr_favorite
		// and fdr_block, keep their rows.
		if (oldVersion < 20) removeFdrDb(db);

		if (oldVersion < 25) {	
			// A view has to be dropped before onCreate can recreate it with the current query.
			// Otherwise "if not exists" keeps the old one.
			db.execSQL("drop view if exists vw_fdr_contacts_list");
		}
		if (oldVersion < 26) {
			// Dropping the table discards its rows, so onCreate rebuilds it with the current
			// columns. For example, with oldVersion 24 all three blocks run: the view is dropped,
			// fdr_calllog is dropped, and the second view drop finds nothing to drop.
			db.execSQL("drop table if exists fdr_calllog");
		}
		if (oldVersion < 27) {	
			db.execSQL("drop view if exists vw_fdr_contacts_list");
		}
		// Recreates whatever was dropped above. Objects that are still present are left as they
		// are.
		onCreate(db);
	}	
	
	/**
	 * Deletes all rows from the message, chat room, notice, contact and friend tables
	 * @param db SQLiteDatabase
	 */
	public static void clearFdrDb(SQLiteDatabase db)
	{
		FdrUtil.log("FdrDbHelper.clearFdrDb()");
		// Only rows are removed; the schema stays. fdr_config, fdr_msg_friends, fdr_favorite,
		// fdr_block, the call log tables and fdr_invite keep their rows. The views show the
		// emptied data automatically.
		db.execSQL("delete from fdr_msg");
		db.execSQL("delete from fdr_chatroom");
		db.execSQL("delete from fdr_noti");
		db.execSQL("delete from fdr_contacts");
		db.execSQL("delete from fdr_contacts_phone");
		db.execSQL("delete from fdr_friends");		
	}	
	
	/**
	 * Drops the tables and views of the database
	 * @param db SQLiteDatabase
	 */
	public static void removeFdrDb(SQLiteDatabase db)
	{
		FdrUtil.log("FdrDbHelper.removeFdrDb()");		
		// Every drop uses "if exists", so this can run whether or not each object was ever
		// created.
		db.execSQL("drop table if exists fdr_msg");
		db.execSQL("drop table if exists fdr_chatroom");
		db.execSQL("drop table if exists fdr_noti");
		db.execSQL("drop table if exists fdr_config");
		db.execSQL("drop table if exists fdr_contacts");
		db.execSQL("drop table if exists fdr_contacts_phone");
		db.execSQL("drop table if exists fdr_friends");
		db.execSQL("drop table if exists fdr_invite");
		db.execSQL("drop view if exists vw_fdr_contacts_phone");
		db.execSQL("drop view if exists vw_fdr_contacts");		
		db.execSQL("drop view if exists vw_fdr_contacts_list");
		db.execSQL("drop table if exists fdr_calllog");
		db.execSQL("drop table if exists fdr_calllog_temp");
	}

	////////////////////////////////////////////////////////////////////////////
	//Queries
	////////////////////////////////////////////////////////////////////////////
	private String getFdrMsgQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create table if not exists fdr_msg ( ");
		buf.append("  msg_id text primary key ");
		buf.append("  , room_id text ");
		buf.append("  , group_id text ");
		buf.append("  , gbn integer ");
		buf.append("  , from_id text ");
		buf.append("  , from_number text ");
		buf.append("  , from_name text ");
		buf.append("  , msg_type text ");
		buf.append("  , msg_str text ");
		// A new message starts with read_cnt 0, is_new 1 and status 0 unless the insert sets them.
		buf.append("  , read_cnt integer default 0 ");
		buf.append("  , read_members text ");
		buf.append("  , is_new integer default 1 ");
		buf.append("  , status integer default 0 ");
		buf.append("  , occur_time text ");
		buf.append("  , insert_time integer");
		buf.append(") ");
		return buf.toString();
	}	

	private String getFdrMsgFriendsQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create table if not exists fdr_msg_friends ( ");
		buf.append("  msg_id text");
		buf.append("  , fdr_id text ");
		buf.append("  , number text ");
		buf.append("  , name text ");
		// The composite key allows each message/friend pair only once. Inserting the same pair
		// again violates the constraint.
		buf.append("  , constraint pk_fdr_msg_friends primary key (msg_id, fdr_id) ");		
		buf.append(") ");
		return buf.toString();
	}	
	
	private String getFdrChatroomQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create table if not exists fdr_chatroom (");
		buf.append("  room_id text primary key not null");
		// In SQLite a unique column still allows several rows with a null group_id. Only non-null
		// values must differ.
		buf.append(", group_id text unique");
		buf.append(", type text default 'S' not null");
		buf.append(", members text");
		buf.append(", member_count integer default 1 not null");		
		buf.append(", push_alert integer default 1");
		buf.append(", is_new integer default 1");
		buf.append(") ");
		return buf.toString();
	}	

	private String getFdrNotiQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create table if not exists fdr_noti ( ");
		// An "integer primary key" is SQLite's rowid alias, so an insert without "no" gets the
		// next id.
		buf.append("  no integer primary key ");
		buf.append("  , subject text ");
		buf.append("  , body text ");
		buf.append("  , reg_time_mil integer ");
		buf.append("  , is_new integer default 1 ");
		buf.append(") ");
		return buf.toString();
	}	

	private String getFdrConfigQuery()
	{
		StringBuilder buf = new StringBuilder();
		// FdrEvent reads and writes this table, one row per key.
		buf.append("create table if not exists fdr_config (cfg_key text primary key not null, cfg_value text);");
		return buf.toString();
	}

	private String getFdrContactsQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create table if not exists fdr_contacts ( ");
		buf.append("  contact_id integer primary key ");
		buf.append("  , display_name text ");
		buf.append("  , is_favor integer default 0 ");
		buf.append("  , is_block integer default 0 ");
		buf.append("  , version integer default 0 ");
		buf.append(") ");
		return buf.toString();
	}	

	private String getFdrContactsPhoneQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create table if not exists fdr_contacts_phone ( ");
		buf.append("  contact_id integer ");
		buf.append("  , number text ");
		buf.append("  , type integer ");
		buf.append("  , label text ");
		buf.append("  , fdr_id text ");
		// One contact can have several numbers, but each number only once per contact.
		buf.append("  , constraint pk primary key (contact_id, number) ");
		buf.append(") ");
		return buf.toString();
	}	

	private String getVwFdrContactsPhoneQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create view if not exists vw_fdr_contacts_phone as ");
		buf.append("  select contact_id, number, type, label, fdr_id ");
		// a lower weight ranks a number higher when picking a contact's main number
		buf.append("    , ((case when fdr_id is not null then 0 else 100 end) + (case when type=2 then 0 when type=0 then 100 else type end)) as weight ");
		// Example weights: fdr_id set and type 2 gives 0+0=0. No fdr_id and type 2 gives 100. No
		// fdr_id and type 0 gives 200. fdr_id set and type 3 gives 3.
		buf.append("  from fdr_contacts_phone ");
		return buf.toString();
	}
	
	private String getFdrFriendsQuery()
	{
		StringBuilder buf = new StringBuilder();		
		buf.append("create table if not exists fdr_friends ( ");
		buf.append("  fdr_id text primary key ");
		buf.append("  , call_id text ");
		buf.append("  , number text ");
		buf.append("  , name text ");
		buf.append("  , today text ");
		buf.append("  , photo_path text ");
		buf.append("  , thumb_path text ");
		buf.append("  , status text ");
		buf.append("  , is_favor integer default 0 ");
		buf.append("  , is_block integer default 0 ");
		buf.append("  , is_new integer default 0 ");
		// vw_fdr_contacts and vw_fdr_contacts_list filter friends by this flag, so its values
		// decide which list a friend appears in.
		buf.append("  , flag integer default 0 ");
		buf.append(") ");
		return buf.toString();
	}
		
		private String getVwFdrContactsFriendsQuery()
		{
			StringBuilder buf = new StringBuilder();
			buf.append("create view if not exists vw_fdr_contacts as ");
			buf.append(" select contact_id, b.fdr_id, b.number, a.display_name, b.today, b.photo_path, b.thumb_path, a.is_favor, a.is_block, b.status");
			// Attaches to each contact the fdr_id of one of its phone rows that has one. "limit 1"
			// takes a single row when several match. A contact with none gets a null fdr_id.
			buf.append(" from (select  contact_id, (select fdr_id from fdr_contacts_phone where contact_id = c.contact_id and fdr_id is not null limit 1) fdr_id, display_name, is_favor, is_block from fdr_contacts c) a");
			// The outer join keeps contacts with no matching friend; their number, today, photo
			// and status come from the friend and are null.
			buf.append(" left outer join fdr_friends b on a.fdr_id = b.fdr_id");
			buf.append(" union all ");
			buf.append(" select 0 as contact_id, fdr_id, number, name as display_name, today, photo_path, thumb_path, is_favor, is_block, status from fdr_friends f");
			// The second half adds friends with flag 0 or 1 that no contact phone row references,
			// each with contact_id 0.
			buf.append(" where flag < 2 and not exists (select * from fdr_contacts_phone where fdr_id = f.fdr_id)");		
			return buf.toString();
		}

	private String getVwFdrContactsListQuery()
	{
		StringBuilder buf = new StringBuilder();
		
		buf.append("create view if not exists vw_fdr_contacts_list as ");
	    buf.append(" select ");
	    buf.append("   c.contact_id ");
	    buf.append("   , p.number ");
	    buf.append("   , p.fdr_id ");
	    buf.append("   , f.call_id ");
	    // The contact's own name wins; the friend's name is used only when the contact has none.
	    buf.append("   , ifnull(c.display_name, f.name) as display_name ");
	    buf.append("   , f.today ");
	    buf.append("   , f.photo_path ");
	    buf.append("   , f.thumb_path ");
	    buf.append("   , c.is_favor ");
	    // When a friend row is joined, its block state overrides the contact's.
	    buf.append("   , ifnull(f.is_block, c.is_block) as is_block ");
	    buf.append("   , ifnull(f.is_new, 0) as is_new ");
	    buf.append("   , f.status ");
	    buf.append("   , ifnull(f.flag, 0) as flag ");
	    buf.append(" from fdr_contacts c, ( ");
	    buf.append("   select contact_id, number, fdr_id ");
	    buf.append("   from vw_fdr_contacts_phone vcp ");
	    // Keeps each contact's phone rows with the lowest weight. When two numbers tie, for
	    // example two type-2 numbers without fdr_id, the contact appears once per tied number.
	    buf.append("   where weight = (select min(weight) from vw_fdr_contacts_phone as vcp2 where vcp2.contact_id = vcp.contact_id limit 1) ");
	    buf.append("   ) p left outer join fdr_friends f on p.fdr_id = f.fdr_id ");
	    // The flag test sits in the join condition, not in WHERE. A friend with a nonzero flag
	    // therefore leaves the contact row in place with null friend columns, and the ifnull
	    // defaults then apply.
	    buf.append("   and f.flag = 0 ");
	    buf.append(" where c.contact_id = p.contact_id ");
	    buf.append(" union all ");
	    buf.append(" select ");
	    buf.append("   0 as contact_id ");
	    buf.append("   , number ");
	    buf.append("   , fdr_id ");
	    buf.append("   , call_id ");
	    buf.append("   , name as display_name ");
	    buf.append("   , today ");
	    buf.append("   , photo_path ");
	    buf.append("   , thumb_path ");
	    buf.append("   , is_favor ");
	    buf.append("   , is_block ");
	    buf.append("   , is_new ");
	    buf.append("   , status ");
	    buf.append("   , flag ");
	    buf.append(" from fdr_friends ");
	    // Friends with flag 1, 2 or 3 are listed on their own with contact_id 0, whether or not a
	    // contact references them.
	    buf.append(" where flag in (1, 2, 3) ");
		return buf.toString();
	}
		
	private String getFdrFavoriteQuery()
	{
		StringBuilder buf = new StringBuilder();
		// Single-column table: each contact id appears at most once.
		buf.append("create table if not exists fdr_favorite (contact_id integer primary key not null)");
		return buf.toString();
	}

	private String getFdrBlockQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create table if not exists fdr_block (contact_id integer primary key not null)");
		return buf.toString();
	}
	
	private String getFdrCallLogQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create table if not exists fdr_calllog ( ");
		// autoincrement gives each row a new _id and never reuses one from a deleted row.
		buf.append("  _id integer primary key autoincrement ");
		buf.append("  , fdr_id text ");
		buf.append("  , calllog_id integer default 0 ");
		buf.append("  , type integer ");
		buf.append("  , date ingeter ");
		buf.append("  , duration ingeter ");
		buf.append(") ");				
		return buf.toString();		
	}
	
	private String getFdrCallLogTempQuery()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("create table if not exists fdr_calllog_temp ( ");
		// No primary key, so the same call can be stored more than once.
		buf.append("  calllog_id integer default 0 ");
		buf.append("  , fdr_calllog_id integer default 0 ");
		buf.append("  , number text ");
		buf.append("  , name text ");
		buf.append("  , thumb text ");
		buf.append("  , type integer ");
		buf.append("  , date ingeter ");
		buf.append("  , duration ingeter ");
		buf.append("  , contact_id integer default 0 ");
		buf.append("  , fdr_id text ");
		buf.append("  , is_fdr integer default 0 ");
		buf.append(") ");				
		return buf.toString();		
	}
	
	////////////////////////////////////////////////////////////////////////////
	//Sub routines
	////////////////////////////////////////////////////////////////////////////
	private void createFdrInvite(SQLiteDatabase db)
	{
		db.execSQL("create table if not exists fdr_invite (number text not null, invite_date integer);");
		// The index on number is not unique, so one number can have several invite rows.
		db.execSQL("create index if not exists idx_fdr_invite on fdr_invite (number);");
	}

	void log(String log)
	{
		// The callers pass text that starts with ".", so entries read like "FdrDbHelper.onCreate".
		FdrUtil.log(this.getClass().getSimpleName()+log);
	}
}
