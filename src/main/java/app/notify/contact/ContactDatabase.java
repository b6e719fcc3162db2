/*
 * Persists contact entries in the SQLite table t1 inside c.db and keeps the ContactRegistry in
 * step with it. Columns a to g hold the contact token, creation time, name, key, handle, the
 * encoded entry and its encoded details, with a unique index on a. loadContacts rebuilds each row
 * into a packet and lets the token type choose the entry class, while saveContact and
 * removeContact write the row and the cache together. Each public method opens a database, closes
 * it in finally, and runs under the object's lock.
 */
package app.notify.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.notify.SaveAction;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import app.util.TextBuilder;
import app.util.TextUtils2;

import contact.ProtocolConstants;

import com.crashlytics.android.Crashlytics;

import java.util.LinkedList;
import java.util.List;

public class ContactDatabase extends SQLiteOpenHelper implements BaseColumns {

	public ContactRegistry cache;

	public ContactDatabase(ContactRegistry cache) {
		// Schema version 3; a lower stored version triggers onUpgrade.
		super(SyncService.INSTANCE.context, "c.db", null, 3);
		this.cache = cache;
	}

	public synchronized SaveAction saveContact(ContactEntry contact) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Insert versus update is decided from the cache alone, not by querying t1.
			ContactEntry existing = (ContactEntry) cache.findEntry(contact.contactId);
			if (existing == null) {
				ContentValues vals = new ContentValues();
				ActivityLauncher.putToken(vals, "a", contact.contactId);
				vals.put("b", Long.valueOf(contact.createdAt));
				vals.put("c", contact.getName());
				vals.put("d", contact.getKey());
				vals.put("e", contact.handle);
				vals.put("g", contact.details.encode());
				vals.put("f", contact.encode());

                // An AssertionError from the insert is logged and reported as NO_CHANGE, and the
                // contact is not added to the cache.
                try {
                    contact.setRowId(db.insertWithOnConflict("t1", null, vals, SQLiteDatabase.CONFLICT_NONE));
                } catch (AssertionError e) {
                    Crashlytics.log("Error Inserting Values: " + vals);
                    Crashlytics.logException(e);
                    return SaveAction.NO_CHANGE;
                }

				cache.addEntry(contact);
				return SaveAction.INSERT;
			} else {
				// An equal createdAt is treated as no change, without comparing the other fields.
				if (existing.createdAt == contact.createdAt) return SaveAction.NO_CHANGE;
				ContentValues vals = new ContentValues();
				// Only differing columns go into vals; if none differ, neither the row nor the
				// cache is touched, yet UPDATE is still returned.
				AndroidUtils.putIfChanged(vals, "b", String.valueOf(existing.createdAt), String.valueOf(contact.createdAt));
				AndroidUtils.putIfChanged(vals, "c", existing.getName(), contact.getName());
				AndroidUtils.putIfChanged(vals, "d", existing.getKey(), contact.getKey());
				AndroidUtils.putIfChanged(vals, "e", existing.handle, contact.handle);
				AndroidUtils.putIfChanged(vals, "g", existing.details.encode(), contact.details.encode());
				AndroidUtils.putIfChanged(vals, "f", existing.encode(), contact.encode());
				if (vals.size() > 0) {
					String id = String.valueOf(existing.contactId);
					db.update("t1", vals, "a=?", new String[]{id});
					contact.setRowId(existing.rowId);
					cache.addEntry(contact);
				}
				return SaveAction.UPDATE;
			}
		} catch (Exception e) {
			Crashlytics.log(String.format("acceptContact => ContactId : %s", contact.contactId));
			Crashlytics.logException(e);
			throw e;
		} finally {
			db.close();
		}
	}

	public synchronized void reset() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Drops and recreates t1 with the current schema; the cache is left as it is.
			db.execSQL("DROP TABLE IF EXISTS t1");
			onCreate(db);
		} finally {
			db.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder stmt = new StringBuilder();
		stmt.append("CREATE TABLE t1 (_id INTEGER PRIMARY KEY AUTOINCREMENT not null,a");
		stmt.append(" Text ");
		stmt.append(" not null,");
		stmt.append("b");
		stmt.append(" INTEGER not null,");
		stmt.append("c").append(" TEXT,").append("d").append(" TEXT,");
		stmt.append("e").append(" TEXT,").append("f").append(" TEXT,");

		db.execSQL(stmt.append("g").append(" TEXT);").toString());
		db.execSQL("CREATE UNIQUE INDEX a_index on t1(a)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLogger.logInfo("onUpgrade t1 From => " + oldVersion + ", To => " + newVersion);

		// Each step is guarded by the old version, so upgrades apply in order; a failing step is
		// only logged and the next one still runs.
		if (oldVersion < 2) {
			try {
				db.execSQL("ALTER TABLE t1 ADD COLUMN g TEXT");
			} catch (Exception e) {
				AppLogger.logError(e, "addObjFacetColumn failed");
			}
		}

		if (oldVersion < 3) {
			try {
				// Removes every row whose a value starts with the character 9.
				db.delete("t1", "a like '9%'", null);
			} catch (Exception e) {
				AppLogger.logError(e, "cleanFacetContact failed");
			}
		}
	}

	public synchronized void removeContact(Token contactId) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			cache.removeEntry(contactId);
			db.delete("t1", "a=?", new String[]{String.valueOf(contactId)});
		} finally {
			db.close();
		}
	}

	public synchronized void loadContacts() {
		SQLiteDatabase db = getReadableDatabase();
		try {
			Cursor c = db.rawQuery("select * from t1", null);
			if (c.moveToFirst()) {
				do {
					long rowId = c.getLong(0);
					Token contactId = ActivityLauncher.pollIdFromString(c.getString(1));

					// Columns go into the packet in the order id, b, c, d, e, then g (index 7)
					// before f (index 6).
					PacketBuilder builder = new PacketBuilder();
					builder.appendId(contactId);
					builder.appendLong(c.getLong(2)); // TimeMs
					builder.appendString(c.getString(3)); // Name
					builder.appendString(c.getString(4)); // PhotoId
					builder.appendString(c.getString(5)); // Status
					builder.appendString(c.getString(7)); // ObjFacet
					builder.appendString(c.getString(6)); // Union
					ByteReader reader = (ByteReader) builder.toPacket();

					ContactEntry entry;
					// The token read back from the packet picks ChatContact for user tokens and
					// ChannelContact otherwise, and the reader is left positioned after it for the
					// constructor.
					Token poll = reader.readId();
					if (ProtocolConstants.isUserToken(poll)) entry = new ChatContact(rowId, poll, reader);
					else entry = new ChannelContact(rowId, poll, reader);

					cache.addEntry(entry);
				} while (c.moveToNext());
			}
			c.close();
		} finally {
			db.close();
		}
	}

	public synchronized void dumpContacts(TextBuilder tb) {
		tb.appendEscaped("DbContactRoster");
		List<Object[]> log = new LinkedList<>();
		// A header row and an empty row come before one row per record; formats holds one value
		// per column and separators one per gap between the eight columns.
		log.add(new Object[] { "RowId", "ContactId", "UpdateTime", "Name", "PhotoId", "Status", "ObjFacet", "Union"});
		log.add(new Object[] { "", "", "", "", "", "", "", "" });

		int[] formats 		= new int[] { 0, 0, 0, 1, 0, 1, 1, 1 };
		String[] separators	= new String[] { " | ", " | ", " | ", " | ", " | ", " | ", " | " };

		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			c = db.rawQuery("select * from t1", null);
			if (c.moveToFirst()) {
				do {
					long rowId = c.getLong(0);
					Token contactId = ActivityLauncher.pollIdFromString(c.getString(1));
					long updateTime = c.getLong(2);
					String name = c.getString(3);
					String photoId = c.getString(4);
					String status = c.getString(5);
					String objFacet = c.getString(7);
					String union = c.getString(6);
					log.add(new Object[] { rowId, contactId, DateUtils2.formatDateTime(updateTime),
							name, photoId, status, objFacet, union
					});
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}

		// Create Dump
		Object[][] entries = new Object[log.size()][];
		int i = 0;
		// formatTable takes an array, so the list is copied into one, keeping row order.
		for (Object[] entry : log) entries[i++] = entry;
		String table = TextUtils2.formatTable(entries, formats, separators);
		tb.builder.append(table);
	}
}
