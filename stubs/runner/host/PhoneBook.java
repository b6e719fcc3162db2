package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The device's phone book (not part of the app), for the host runner: a contacts provider under
 * the contacts authority, as the phone's own contacts app keeps it, in memory. It answers queries
 * on the phone numbers (data/phones) with the columns, selection and order the caller gives, and
 * takes new entries (a name and a number, as the user adds a contact, see HostRunner's
 * "contact" command); a change is announced to the content observers of the authority.
 */
public class PhoneBook extends ContentProvider {

    static final int PHONES = 1;

    static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database: entries last only as long as this provider, unlike the device's
        // contacts provider, which keeps them on storage.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Phone.CONTACT_ID + " INTEGER, " + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT, "
                + Phone.TYPE + " INTEGER DEFAULT " + Phone.TYPE_MOBILE + ", " + Phone.MIMETYPE + " TEXT DEFAULT '"
                + Phone.CONTENT_ITEM_TYPE + "')");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        if (URIS.match(uri) != PHONES) {
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("phones");
        return builder.query(db, columns, where, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return URIS.match(uri) == PHONES ? Phone.CONTENT_TYPE : null;
    }

    /** A new entry: a name (DISPLAY_NAME) and a number (NUMBER), one contact each. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URIS.match(uri) != PHONES) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        long id = db.insert("phones", null, row);
        ContentValues contact = new ContentValues();
        contact.put(Phone.CONTACT_ID, id);
        db.update("phones", contact, Phone._ID + " = ?", new String[]{String.valueOf(id)});
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        // Ignores its arguments and removes nothing, as update below changes nothing; the device's
        // contacts provider deletes and updates the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return 0;
    }
}
