// Stands in for Android's media provider (authority media), which the host (Robolectric) does not
// have, for the device's sound list RingtoneManager reads: the audio tables of the internal and
// external volumes (content://media/<volume>/audio/media) with _id, title, title_key,
// is_ringtone, is_notification, is_alarm, in an in-memory SQLite database. A test puts the
// device's sounds in with insert. Register it with
// Robolectric.buildContentProvider(MediaProviderStub.class).create("media").get().
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MediaProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : new String[] { "internal", "external" }) {
            db.execSQL("create table " + volume + " (_id integer primary key autoincrement, title text,"
                    + " title_key text, is_ringtone integer default 0, is_notification integer default 0,"
                    + " is_alarm integer default 0)");
        }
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
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The volume's table: the first path segment. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0).equals("internal") ? "internal" : "external";
    }
}
