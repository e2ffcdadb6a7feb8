// Stands in for Android's media provider (authority media), which the host (Robolectric) does not
// have: the device's sounds (RingtoneManager's list, Ringtone.getTitle), images and videos (what
// a gallery or camera hands back) and the photos the app saves (MediaStore.Images.Media.insertImage),
// in tables of the internal and external volumes (content://media/<volume>/{audio,images,video}/media[/<id>])
// with _id, _data, _display_name, mime_type, date_added, date_modified, is_pending, title, title_key,
// is_ringtone, is_notification, is_alarm, in an in-memory SQLite database. An item URI answers that
// item's row, getType its mime_type and openFile its _data file; an item inserted without _data gets
// a file of its own in the cache folder. A test puts the device's files in with insert. TestEnv.start
// registers it with Robolectric.buildContentProvider(MediaProviderStub.class).create("media").
package stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String volume : new String[] { "internal", "external" }) {
            for (String kind : new String[] { "audio", "images", "video" }) {
                db.execSQL("create table " + volume + "_" + kind + " (_id integer primary key autoincrement, _data text, _display_name text,"
                        + " mime_type text, date_added integer, date_modified integer, is_pending integer default 0, title text, title_key text,"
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
        Uri item = ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
        if (!values.containsKey("_data")) { // a new item: its file, written through openFile
            ContentValues data = new ContentValues();
            // The file goes in the app's cache folder here, whereas Android's media provider
            // places new media in shared storage.
            data.put("_data", new File(getContext().getCacheDir(), table(uri) + "_" + item.getLastPathSegment()).getPath());
            update(item, data, null, null);
        }
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes throw in this stub, unlike Android's media provider, which removes media rows.
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().size() > 3) { // an item: .../media/<id>
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        return db.update(table(uri), values, selection, selectionArgs);
    }

    /** An item's mime_type; null for a whole table. */
    @Override
    public String getType(Uri uri) {
        // A whole table gives null here, unlike Android's media provider, which answers a
        // directory MIME type for it.
        if (uri.getPathSegments().size() <= 3) return null;
        try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The table of the volume (the first path segment) and kind (the second). */
    private static String table(Uri uri) {
        // Any volume other than internal falls to the external tables, and only audio, images and
        // video have tables here, though Android's provider also serves kinds such as file.
        String volume = uri.getPathSegments().get(0).equals("internal") ? "internal" : "external";
        return volume + "_" + uri.getPathSegments().get(1);
    }
}
