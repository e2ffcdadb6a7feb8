package com.miritor.friends.etc;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritor.cmn.FdrUtil;

import org.apache.commons.lang3.ArrayUtils;


/**
 * Builds friend-list cursors whose extras carry section titles and per-section row counts for an
 * indexed list.
 */
public class FriendListCursorHelper {

	/**
	 * The query fails unless the connection provides this collation.
	 */
	private static final String PHONEBOOK_COLLATOR_NAME = "PHONEBOOK";

	/**
	 * Columns of the section index query.
	 */
	private static final class AddressBookIndexQuery {
		public static final String LETTER = "letter";
		public static final String TITLE = "title";
		public static final String COUNT = "count";

		public static final String[] COLUMNS = new String[] { LETTER, TITLE,
				COUNT };

		public static final int COLUMN_LETTER = 0;
		public static final int COLUMN_TITLE = 1;
		public static final int COLUMN_COUNT = 2;

		public static final String ORDER_BY = LETTER + " COLLATE "
				+ PHONEBOOK_COLLATOR_NAME;
	}
	
	
	
	
	/**
	 * 
	 * @param sortKey Contact Provider TABLE 로 부터 가져와야 함.
	 */
	public static Cursor query(SQLiteDatabase rDb, String sql, String[] selectionArgs, String sortKey) {
		// sortKey is concatenated into SQL, so it must be a column name. The same selectionArgs
		// are bound again in the section query.
		Cursor cursor = rDb.rawQuery(sql, selectionArgs);

		// Add the index extras Bundle to the cursor bundle.  This
		// will indicate the presence of the section headers to
		// the contact list fragment
		return bundleLetterCountExtras(cursor, rDb, sql, selectionArgs, sortKey);
	}

	
	

	/**
	 * Returns is_new = 1 rows first, then is_new = 0 rows, each ordered by sortKey. sql must end
	 * inside a WHERE clause so the appended "and" is valid, and it must have no ORDER BY of its
	 * own.
	 */
	public static Cursor queryForIsNew(SQLiteDatabase rDb, String sql, String[] selectionArgs, String sortKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ");
		sb.append("( ");
		sb.append(sql).append(" and is_new = 1 ").append(ContactsManager.getOrderByClause(sortKey));
		// new thingi
		sb.append(") ");
		sb.append(" union all ");
		sb.append("select * from ");
		sb.append("( ");
		sb.append(sql).append(" and is_new = 0 ").append(ContactsManager.getOrderByClause(sortKey));
		// non thingi
		sb.append(") ");
		
		sql = sb.toString();
		// The given SQL now appears twice, so its arguments are bound twice.
		selectionArgs = ArrayUtils.addAll(selectionArgs, selectionArgs);

		Cursor cursor = rDb.rawQuery(sql, selectionArgs);

		return bundleLetterCountExtrasForIsNew(cursor, rDb, sql, selectionArgs, sortKey);
	}
	

	/**
	 * 
	 * @param sortKey mainsql 에서 기존에 Order by 로 사용됐던 Key 를 사용해야 함. DB 쿼리상 ViewList 가 변경될수 있으므로.
	 */
	private static Cursor bundleLetterCountExtras(Cursor cursor, SQLiteDatabase rDb, String sql, String[] selectionArgs, String sortKey){
		
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		// A section is the first character of sortKey. Its title comes from phonebookIndex,
		// and its count is the rows starting with it.
		sb.append("  ").append("SUBSTR(" + sortKey + ",1,1) AS letter");
		sb.append("  , ").append(phonebookIndex("SUBSTR(" + sortKey + ",1,1)") + " AS title");
		sb.append("  , ").append("COUNT(" + sortKey + ") AS count");
		sb.append(" from (").append(sql).append(")");
		sb.append(" GROUP BY ").append("letter COLLATE PHONEBOOK");
		sb.append(ContactsManager.getOrderByClause(AddressBookIndexQuery.ORDER_BY));

		sql = sb.toString();
		
		return commonForBundleLetterCountExtras(cursor, rDb, sql, selectionArgs);
	}

	

	
	private static Cursor bundleLetterCountExtrasForIsNew(Cursor cursor, SQLiteDatabase rDb, String sql, String[] selectionArgs, String sortKey){
		
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ");
		sb.append("( "); // new
		sb.append(" select ");
		// The new-friends section uses letter '@' and a fixed title. It is listed first because
		// its rows come first in queryForIsNew, and the counts must follow row order.
		sb.append("   '@' as ").append(AddressBookIndexQuery.LETTER);
		sb.append("   , '새 친구' as ").append(AddressBookIndexQuery.TITLE);
		sb.append("   , ").append("COUNT(" + sortKey + ") AS count");
		sb.append(" from (").append(sql).append(")");
		sb.append(" where is_new = 1 ");
		sb.append(ContactsManager.getOrderByClause(sortKey));
		sb.append(") ");
		sb.append(" union all ");
		sb.append("select * from ");
		sb.append("( "); // new
		sb.append(" select ");
		sb.append("   ").append("SUBSTR(" + sortKey + ",1,1) AS letter");
		sb.append("   , ").append(phonebookIndex("SUBSTR(" + sortKey + ",1,1)") + " AS title");
		sb.append("   , ").append("COUNT(" + sortKey + ") AS count");
		sb.append(" from (").append(sql).append(")");
		sb.append(" where is_new = 0 ");
		sb.append(" GROUP BY ").append("letter COLLATE PHONEBOOK");
		sb.append(ContactsManager.getOrderByClause(AddressBookIndexQuery.ORDER_BY));
		sb.append(") ");
		
		sql = sb.toString();
		
		// sql appears twice in the section query, so its arguments are bound twice.
		return commonForBundleLetterCountExtras(cursor, rDb, sql, ArrayUtils.addAll(selectionArgs, selectionArgs));
		
	}
	
	/**
	 * Query the number of data within each section.  Store
	 * the lists of section header titles and counts into the Bundle.
	 *
	 * @param sqlForSection group by 를 사용하여 Section 을 결정하는 Query 여야 함.
	 */
	private static Cursor commonForBundleLetterCountExtras(Cursor cursor, SQLiteDatabase rDb, String sqlForSection, String[] selectionArgs) {
		// The index cursor is always closed. The row cursor is wrapped and stays open for the
		// caller.
		Cursor indexCursor = null;
		try {
			// Query for the counts for each group
			indexCursor = rDb.rawQuery(sqlForSection, selectionArgs);

			int indexCount = indexCursor.getCount();
			String[] titles = new String[indexCount];
			int[] counts = new int[indexCount];

			int nextIndex = 0;
			String currentTitle = null;

			// Only adjacent equal titles merge. A, A, B with counts 3, 2, 4 give A:5 and B:4.
			for (int i = 0; i < indexCount; i++) {
				indexCursor.moveToNext();

				// If the title returned by the query is not
				// null,
				// use it as the title.
				String title = indexCursor
						.getString(AddressBookIndexQuery.COLUMN_TITLE);
				if (title == null) {
					// If the title is missing, use the
					// letter. If this is not a
					// number (0-9), just use a "#", so
					// entries that begin with
					// a symbol or an unindexed letter
					// are lumped
					// together into the "#" section.
					String indexLetter = indexCursor
							.getString(AddressBookIndexQuery.COLUMN_LETTER);
					if (indexLetter != null
							&& indexLetter.matches("[0-9]")) {
						// A letter 0-9 with no title goes under "1". Anything else untitled goes
						// under "#".
						title = "1";
					} else {
						title = "#";
					}
				}
				int count = indexCursor
						.getInt(AddressBookIndexQuery.COLUMN_COUNT);

				// Combine together title/counts for
				// titles that appear more than once.
				if (nextIndex == 0
						|| !TextUtils.equals(title, currentTitle)) {
					currentTitle = title;
					titles[nextIndex] = title;
					counts[nextIndex] = count;
					nextIndex++;
				} else {
					counts[nextIndex - 1] += count;
				}
			}
			// Trim the unused slots left by merged titles.
			if (nextIndex < indexCount) {
				String[] newTitles = new String[nextIndex];
				System.arraycopy(titles, 0, newTitles, 0, nextIndex);
				titles = newTitles;

				int[] newCounts = new int[nextIndex];
				System.arraycopy(counts, 0, newCounts, 0, nextIndex);
				counts = newCounts;
			}

			// Store the lists into a bundle which will be
			// attached to the cursor.
			final Bundle bundle = new Bundle();
			bundle.putStringArray(
					FriendsConst.EXTRA_DATA_INDEX_TITLES, titles);
			bundle.putIntArray(
					FriendsConst.EXTRA_DATA_INDEX_COUNTS, counts);

			// Wrap the cursor in a CursorWrapper that
			// returns the bundle as its extras.
			return new CursorWrapper(cursor) {
				@Override
				public Bundle getExtras() {
					return bundle;
				}
			};
		} finally {
			FdrUtil.closeDb(indexCursor);
		}
	}

	/**
	 * The section title of a first letter: A-Z for Latin letters, the initial consonant for a
	 * Hangul syllable (tense ones under their plain consonant), NULL for anything else.
	 */
	private static String phonebookIndex(String letter) {
		return "CASE WHEN upper(" + letter + ") BETWEEN 'A' AND 'Z' THEN upper(" + letter + ")"
				+ " WHEN " + letter + " BETWEEN '가' AND '힣' THEN substr('ㄱㄱㄴㄷㄷㄹㅁㅂㅂㅅㅅㅇㅈㅈㅊㅋㅌㅍㅎ', (unicode(" + letter + ") - 44032) / 588 + 1, 1) END";
	}

}
