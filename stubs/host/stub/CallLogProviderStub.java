// Stands in for Android's call-log provider (authority call_log, CallLog.Calls.CONTENT_URI),
// which the host (Robolectric) does not have. It keeps the calls table the app reads, inserts
// into and deletes from (_id, number, date, duration, type, new, name, numberlabel, numbertype)
// in an in-memory SQLite database. Register it with
// Robolectric.buildContentProvider(CallLogProviderStub.class).create("call_log").get().
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CallLogProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table calls (_id integer primary key autoincrement, number text,"
                + " date integer, duration integer, type integer, new integer, name text,"
                + " numberlabel text, numbertype integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates throw here, unlike Android's call-log provider, which updates calls rows.
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        // Only the calls table itself is known, so calls/<id> throws, though Android's provider
        // accepts item URIs.
        if (!uri.getPath().equals("/calls")) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return "calls";
    }
}
