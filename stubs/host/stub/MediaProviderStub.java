// Stands in for Android's media provider (authority media), which the host (Robolectric) does not
// have: the device's sounds (RingtoneManager's list, Ringtone.getTitle), images and videos (what
// a gallery or camera hands back), in tables of the internal and external volumes
// (content://media/<volume>/{audio,images,video}/media[/<id>]) with _id, _data, mime_type,
// date_added, title, title_key, is_ringtone, is_notification, is_alarm, in an in-memory SQLite
// database. An item URI answers that item's row, and getType its mime_type. A test puts the
// device's files in with insert. Register it with
// Robolectric.buildContentProvider(MediaProviderStub.class).create("media").get().
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : new String[] { "internal", "external" }) {
            for (String kind : new String[] { "audio", "images", "video" }) {
                db.execSQL("create table " + volume + "_" + kind + " (_id integer primary key autoincrement, _data text,"
                        + " mime_type text, date_added integer, title text, title_key text,"
                        + " is_ringtone integer default 0, is_notification integer default 0, is_alarm integer default 0)");
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() > 3) { // an item: .../media/<id>
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }

    /** An item's mime_type; null for a whole table. */
    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() <= 3) return null;
        try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The table of the volume (the first path segment) and kind (the second). */
    private static String table(Uri uri) {
        String volume = uri.getPathSegments().get(0).equals("internal") ? "internal" : "external";
        return volume + "_" + uri.getPathSegments().get(1);
    }
}
