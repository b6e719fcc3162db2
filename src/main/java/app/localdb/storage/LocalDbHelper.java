/*
 * Stores the keyed blobs of the local modules in one SQLite table, t1. Column a holds a SetKind
 * code, b holds the string key, and c and d hold two optional blobs. Each access method calls
 * SyncService.updateUiThreadFlag, opens the database, runs its statements and closes the
 * connection before it returns, so no connection stays open between calls. Modules read their kind
 * at load with forEachRecord and write through saveRecord, insertRecord, updateRecord and
 * deleteRecord.
 */
package app.localdb.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import app.sync2.SyncService;
import app.ui.AppLogger;
import app.util.TextBuilder;
import app.util.TextUtils2;

import java.util.LinkedList;
import java.util.List;

public class LocalDbHelper extends SQLiteOpenHelper implements BaseColumns {

	public LocalDbHelper() {
		// Raising the version runs onUpgrade on existing installs; version 6 is the step that
		// removes duplicate (a, b) rows.
		super(/* context */ SyncService.INSTANCE.context, /* name */ "l.db", null, /* version */ 6);
	}

	public Record findRecord(SetKind setKind, String key) {
		SyncService.updateUiThreadFlag();
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			// Only the first matching row is used. Columns 3 and 4 are c and d because select *
			// returns the columns in table order.
			Cursor c = db.rawQuery("select * from t1 where a = ? and b = ?", new String[] { String.valueOf(setKind.code), key });
			try {
				if (c.moveToFirst()) {
					byte[] payload = c.getBlob(/* c */ 3);
					byte[] meta = c.getBlob(/* d */ 4);
					return new Record(setKind, key, payload, meta);
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return null;
	}

	/**
	 * Inserts without checking for an existing row. The table has no unique constraint on (a, b),
	 * so callers that may already have a row should use saveRecord or updateRecord.
	 */
	public Record insertRecord(SetKind setKind, String key, byte[] c, byte[] d) {
		SyncService.updateUiThreadFlag();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("c", c);
			cv.put("d", d);
			cv.put("a", setKind.code);
			cv.put("b", key);
			db.insert("t1", null, cv);
			return new Record(setKind, key, c, d);
		} finally {
			db.close();
		}
	}

	public void updateRecord(SetKind setKind, String key, byte[] c, byte[] d) {
		SyncService.updateUiThreadFlag();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("c", c);
			cv.put("d", d);
			// A missing row is not created here, and every row that shares this kind and key is
			// changed.
			db.update("t1", cv, "a = ? and b = ?", new String[] { String.valueOf(setKind.code), key });
		} finally {
			db.close();
		}
	}

	/**
	 * Keeps only the two blobs of a row: payload is column c and meta is column d.
	 */
	public static class Record {

		public final byte[] payload;
		public final byte[] meta;

		public Record(SetKind type, String key, byte[] c, byte[] d) {
			this.payload = c;
			this.meta = d;
		}

	}

	public interface RowCallback {

		/**
		 * Called once per row in cursor order; returning false stops the scan early.
		 */
		boolean onRow(SetKind setKind, String key, byte[] c, byte[] d);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
			"CREATE TABLE t1 (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT not null," +
				"a INTEGER not null," +
				"b TEXT not null," +
				"c BLOB," +
				"d BLOB" +
			");"
		);
		db.execSQL("CREATE INDEX a_index on t1(a)");
		db.execSQL("CREATE INDEX b_index on t1(b)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLogger.logInfo("onUpgrade t1 From => " + oldVersion + ", To => "+ newVersion);
		// Each step tests only oldVersion, so an install several versions behind runs every later
		// step in order.
		if (oldVersion < 2) {
			try {
				db.execSQL("DELETE FROM t1 WHERE a IN(4,5,6,17)");
			} catch (Exception e) {
				AppLogger.logError(e, "MigrationV2 error");
			}
		}
		if (oldVersion < 5) {
			try {
				db.execSQL("DELETE FROM t1 WHERE a IN(22,23,24,25,27)");
				db.execSQL("DELETE FROM t1 WHERE a=" + SetKind.groupMembers.code + " and b not like '1%'");
			} catch (Exception e) {
				AppLogger.logError(e, "MigrationV3 error");
			}
		}
		// Keeps the row with the lowest _id for each (a, b) pair; if rows 3 and 7 share a kind and
		// key, only row 3 is left.
		if (oldVersion < 6) {
			// Remove duplicates if any
			db.execSQL(
				"DELETE FROM t1 WHERE _id not in (select min(_id) from t1 group by a,b)"
			);
		}
		AppLogger.logInfo("onUpgrade completed t1 From => " + oldVersion + ", To => "+ newVersion);
	}

	public void deleteRecord(SetKind setKind, String key) {
		SyncService.updateUiThreadFlag();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete("t1", "a=? and b=?", new String[] { String.valueOf(setKind.code), key });
		} finally {
			db.close();
		}
	}

	/**
	 * Keeps one row per kind and key: it first looks for a match on its own connection, then
	 * updates or inserts. The write opens the database a second time.
	 */
	public void saveRecord(SetKind dataType, String key, byte[] c, byte[] d) {
		boolean exists;
		SyncService.updateUiThreadFlag();
		SyncService.updateUiThreadFlag();
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery("select * from t1 where a = ? and b = ?", new String[] { String.valueOf(dataType.code), key });
			exists = cursor.moveToFirst();
			cursor.close();
		} finally {
			db.close();
		}
		if (exists) {
			updateRecord(dataType, key, c, d);
		} else {
			insertRecord(dataType, key, c, d);
		}
	}

	/**
	 * The callback's key is column b. Breaking out of the loop still reaches close for the cursor
	 * and the database.
	 */
	public void forEachRecord(SetKind dataType, RowCallback rowCallback) {
		SyncService.updateUiThreadFlag();
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			Cursor c = db.rawQuery("select * from t1 where a = ?", new String[] { String.valueOf(dataType.code) });

			if (c.moveToFirst()) {
				do {
					boolean keepGoing = rowCallback.onRow(dataType, c.getString(/* b */ 2), c.getBlob(/* c */ 3), c.getBlob(/* d */ 4));
					if (!keepGoing) {
						break;
					}
				} while (c.moveToNext());
			}
			c.close();
		} finally {
			db.close();
		}
	}

	/**
	 * Drops t1 and rebuilds it and its indexes with onCreate, which erases the rows of every kind.
	 */
	public void reset() {
		SyncService.updateUiThreadFlag();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL("DROP TABLE IF EXISTS t1");
			this.onCreate(db);
		} finally {
			db.close();
		}
	}

	/**
	 * Writes a header, a blank row and then one row per stored record, ordered by kind code, as a
	 * formatted text table.
	 */
	public void dumpTable(TextBuilder tb) {
		SyncService.updateUiThreadFlag();

		tb.appendEscaped("DbLocal");

		int[] secondaryDividers = {
			1,
			0,
			0,
			0,
			0,
		};
		String[] secondaryDividerStr = {
			" | ",
			" | ",
			" | ",
			" | "
		};
		Object[] headerRow = {
			"RowId",
			"KeyClass",
			"Key",
			"Value",
			"Misc",
		};
		Object[] blankRow =  new Object[] { "", "", "", "", "" };
		List<Object[]> dataRows = new LinkedList<>();
		dataRows.add(headerRow);
		dataRows.add(blankRow);

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = this.getReadableDatabase();
			cursor = db.rawQuery("select * from t1 order by a", null);

			if (cursor.moveToFirst()) {
				long rowId;
				int typeId;
				String key;
				byte[] c, d;
				SetKind setKind;
				do {
					rowId = cursor.getLong(0);
					typeId = cursor.getInt(1);
					key = cursor.getString(2);
					c = cursor.getBlob(3);
					d = cursor.getBlob(4);

					// Rows whose code fromCode does not know are left out of the dump.
					setKind = SetKind.fromCode(typeId);
					if (setKind == null) {
						continue;
					}
					// Value comes from describe(c, d) and Misc from describe(d), so each kind
					// chooses its own rendering.
					dataRows.add(new Object[] {
						rowId,
						setKind.label,
						key,
						setKind.describe(c, d),
						setKind.describe(d)
					});
				} while (cursor.moveToNext());
			}
		} finally {
			// Either may still be null if opening the database or running the query threw.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		Object[][] dataRowsAry = new Object[dataRows.size()][]; {
			int i = 0;
			for (Object[] row : dataRows) {
				dataRowsAry[i] = row;
				i++;
			}
		}
		String tableStr = TextUtils2.formatTable(dataRowsAry, secondaryDividers, secondaryDividerStr);
		tb.builder.append(tableStr);
	}

}
