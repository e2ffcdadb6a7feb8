// Stands in for Android's contacts provider (authority com.android.contacts), which the host
// (Robolectric) does not have. It answers what the app asks of it: Contacts (_id, display_name,
// has_phone_number, in_visible_group), RawContacts VERSION by CONTACT_ID, Phone NUMBER/TYPE/LABEL
// by CONTACT_ID, a contact's photo (contacts/#/photo, asked by openContactPhotoInputStream) and
// the delete of RawContacts by CONTACT_ID. Its address book is an in-memory SQLite database filled
// by addContact. Register it with
// Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts").get().
package stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table raw_contacts (contact_id integer primary key autoincrement,"
                + " display_name text, version integer default 1, photo blob)");
        db.execSQL("create table phone (contact_id integer, data1 text, data2 integer, data3 text)");
        return true;
    }

    /** Adds a contact with one phone number (type as Phone.TYPE_*) and returns its contact id. */
    public long addContact(String name, String number, int type) {
        ContentValues cv = new ContentValues();
        cv.put("display_name", name);
        long contactId = db.insert("raw_contacts", null, cv);
        addPhone(contactId, number, type);
        return contactId;
    }

    /** Adds one more phone number to a contact. */
    public void addPhone(long contactId, String number, int type) {
        ContentValues cv = new ContentValues();
        cv.put("contact_id", contactId);
        cv.put("data1", number);
        cv.put("data2", type);
        db.insert("phone", null, cv);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String path = uri.getPath();
        if (path.equals("/contacts")) {
            // in_visible_group is always 1 here, while Android's contacts provider reports whether
            // the contact is in a visible group.
            table = "(select contact_id as _id, display_name, exists (select 1 from phone p"
                    + " where p.contact_id = r.contact_id) as has_phone_number, 1 as in_visible_group"
                    + " from raw_contacts r)";
        } else if (path.equals("/raw_contacts")) {
            table = "raw_contacts";
        } else if (path.equals("/data/phones")) {
            table = "phone";
        } else if (path.matches("/contacts/\\d+/photo")) {
            return db.query("(select contact_id, photo as data15 from raw_contacts)", projection,
                    "contact_id = ?", new String[] { uri.getPathSegments().get(1) }, null, null, sortOrder);
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!uri.getPath().equals("/raw_contacts")) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        int count = db.delete("raw_contacts", selection, selectionArgs);
        db.delete("phone", "contact_id not in (select contact_id from raw_contacts)", null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null here, unlike Android's contacts provider, which names a MIME type
        // for each of its tables.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts throw in this stub, unlike Android's provider; contacts come only from
        // addContact.
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates throw here, unlike Android's contacts provider, which changes rows.
        throw new UnsupportedOperationException(uri.toString());
    }
}
