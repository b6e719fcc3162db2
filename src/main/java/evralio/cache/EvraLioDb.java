/*
 * Persists cache entries in a single SQLite table inside pr.db at schema version 4, built by
 * onCreate and migrated step by step by onUpgrade. Each public operation opens its own database
 * handle and closes it in a finally block, so no connection outlives a call. Rows become
 * EvraLioEntry objects through readEntry, which relies on the column positions fixed by the table
 * layout; insert writes the reverse mapping and fills in the row id. The lookup methods log
 * failures and return null instead of throwing.
 */
package evralio.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import app.ui.util.ActivityLauncher;
import app.client.media.SessionStoreFactory;
import app.image.BitmapFrameMarker;
import app.image.BitmapFrames;
import app.sync2.SyncService;
import app.ui.AppLogger;
import contact.ListSerializer;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.form.mapping.EvraLioSerializer;
import app.token.Token;
import app.util.TextBuilder;
import app.util.TextUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EvraLioDb
	extends SQLiteOpenHelper
	implements BaseColumns
{
		public EvraLioDb () {
			// Version 4 drives onUpgrade: an existing file with a lower version is migrated, while
			// a missing one is created through onCreate.
			super(SyncService.INSTANCE.context, "pr.db", null, 4);
		}

		public void recreate () {

			SyncService.updateUiThreadFlag();
			final SQLiteDatabase db = getWritableDatabase();
			try {
				// Dropping the table also removes its indexes, which onCreate then rebuilds along
				// with an empty table.
				db.execSQL("DROP TABLE IF EXISTS " +TABLE_NAME);
				onCreate(db);
			} finally {
				db.close();
			}

		}

		public EvraLioEntry findById (Token evraLioId)
		{
			SyncService.updateUiThreadFlag();
			final SQLiteDatabase db = getReadableDatabase();
			try {
				return queryById(db, evraLioId);
			} catch (Exception e) {
				AppLogger.logError(e, "Invalid EvraLioId : %s", evraLioId);
				return null;
			} finally {
				db.close();
			}

		}

		/**
		 * readEntry and queryRecentIds read columns by position, so the order in onCreate must
		 * stay _id followed by a through i.
		 */
		public static final String TABLE_NAME = "t1";
		public static final String COL_ID = _ID;
		public static final String COL_EVRALIO_ID = "a";
		public static final String COL_EVRALIO_NAME = "b";
		public static final String COL_SEARCH_KEY = "c";
		public static final String COL_ACCESS_TIME = "d";
		public static final String COL_DEFINITION = "e";
		public static final String COL_FRAMES = "f";
		public static final String COL_THUMBNAILS = "g";
		public static final String COL_UPDATE_TIME = "h";
		public static final String COL_ENTERPRISE_ID = "i";

		@Override
		public void onCreate (SQLiteDatabase db)
		{
			final StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ").append(TABLE_NAME)
				.append(" (")
				.append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT not null,")

				.append(COL_EVRALIO_ID).append(" Text ").append(" not null,")
				.append(COL_EVRALIO_NAME).append(" TEXT,")
				.append(COL_SEARCH_KEY).append(" TEXT not null,")
				.append(COL_ACCESS_TIME).append(" INTEGER not null,")

				.append(COL_DEFINITION).append(" BLOB not null,")
				.append(COL_FRAMES).append(" BLOB,")
				.append(COL_THUMBNAILS).append(" BLOB,")
				.append(COL_UPDATE_TIME).append(" INTEGER,")
				.append(COL_ENTERPRISE_ID).append(" Text ")

				.append(")");

			final String sql_1 = sb.toString();
			db.execSQL(sql_1);

			// The unique index means queryById sees at most one row, and a second insert of the
			// same id makes db.insert fail and return -1.
			db.execSQL("CREATE UNIQUE INDEX " + COL_EVRALIO_ID + "_index on " + TABLE_NAME + "(" + COL_EVRALIO_ID + ")");
			db.execSQL("CREATE INDEX " + COL_SEARCH_KEY + "_index on " + TABLE_NAME + "(" + COL_SEARCH_KEY + ")");
			db.execSQL("CREATE INDEX " + COL_ACCESS_TIME + "_index on " + TABLE_NAME + "(" + COL_ACCESS_TIME + ")");
			db.execSQL("CREATE INDEX " + COL_UPDATE_TIME + "_index on " + TABLE_NAME + "(" + COL_UPDATE_TIME + ")");
			db.execSQL("CREATE INDEX " + COL_ENTERPRISE_ID + "_index on " + TABLE_NAME + "(" + COL_ENTERPRISE_ID + ")");
		}

		@Override
		public void onUpgrade (SQLiteDatabase db, final int oldVersion, final int newVersion)
		{

			final String tableName = TABLE_NAME;

			AppLogger.logInfo("onUpgrade t1 From => " + oldVersion + ", To => " + newVersion);

			// Steps are cumulative and run in order, so a database at version 2 gets the version 3
			// and 4 steps and one at version 1 gets all three; only the version 2 step swallows
			// its errors.
			if (oldVersion < 2) {
				try {
					db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + COL_UPDATE_TIME + " INTEGER");
					db.execSQL("CREATE INDEX " + COL_UPDATE_TIME + "_index on " + tableName + "(" + COL_UPDATE_TIME + ")");
				} catch (Exception e) {
					AppLogger.logError(e, "migrationV2 failed");
				}
			}

			if (oldVersion < 3) {
				// ALTER TABLE appends columns at the end, so h then i land at positions 8 and 9,
				// the same as in a freshly created table.
				db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + COL_ENTERPRISE_ID + " Text ");
				db.execSQL("CREATE INDEX " + COL_ENTERPRISE_ID + "_index on " + tableName + "(" + COL_ENTERPRISE_ID + ")");
			}

			if (oldVersion < 4) {
				db.delete( tableName, COL_SEARCH_KEY  + " = ?", new String[] { "private" });
				db.delete( tableName, COL_SEARCH_KEY  + " = ?", new String[] { "facet" });
			}

			AppLogger.logInfo("onUpgrade completedt1 From => " + oldVersion + ", To => " + newVersion);
		}

		public void delete (Token evraLioId)
		{
			SyncService.updateUiThreadFlag();
			SQLiteDatabase db = getWritableDatabase();
			try {
				// The id is matched by its toString text; a null id throws before any delete runs.
				db.delete(
					TABLE_NAME,
					COL_EVRALIO_ID  + " = ?",
					new String[] { evraLioId.toString() });
			} finally {
				db.close();
			}
		}


		/**
		 * Built once when the class loads; the id value is bound as an argument at query time.
		 */
		public static String selectByIdSql = TextUtils2.formatUs(
			"select * from %s where %s = ?",
			new Object[] {
				TABLE_NAME,
				COL_EVRALIO_ID
			});

		public List<EvraLioEntry> findByIds (Token... ids)
		{
			SyncService.updateUiThreadFlag();
			final SQLiteDatabase db = getReadableDatabase();
			try {
				return queryByIds(db, ids);
			} catch (Exception e) {
				AppLogger.logError(e, "Invalid EvraLioIds : %s", Arrays.toString(ids));
				return null;
			} finally {
				db.close();
			}
		}

		public List<BitmapFrameMarker> findByNames (String... names)
		{
			SyncService.updateUiThreadFlag();
			final SQLiteDatabase db = getReadableDatabase();
			try {
				return queryByNames(db, names);
			} catch (Exception e) {
				AppLogger.logError(e, "Invalid EvraLio SearchKey : %s", Arrays.toString(names));
				return null;
			} finally {
				db.close();
			}
		}

		public void save (EvraLioEntry entry)
		{
			SyncService.updateUiThreadFlag();
			final SQLiteDatabase db = getWritableDatabase();
			try {
				insert(db, entry);
			} finally {
				db.close();
			}
		}

		public void deleteForEnterprise (Token enterpriseId) {

			SyncService.updateUiThreadFlag();
			final SQLiteDatabase db = getWritableDatabase();
			try {

				// Only rows with search key enterprise are deleted; rows for the same enterprise
				// under other search keys stay.
				db.delete(
					TABLE_NAME,
					COL_SEARCH_KEY + " = ? and " +
					COL_ENTERPRISE_ID+ " = ? ",
					new String[] {
						"enterprise",
						enterpriseId.toString()
					});

			} finally {
				db.close();
			}

		}

		public boolean updateEnterprise (final Token evraLioId, final Token enterpriseId)
		{
			SyncService.updateUiThreadFlag();
			final SQLiteDatabase db = getWritableDatabase();
			try {
				final ContentValues values = new ContentValues();
				values.put(COL_ENTERPRISE_ID, enterpriseId.toString());
				final int res = db.update(TABLE_NAME,
						values,
						COL_EVRALIO_ID + " = ?",
						new String[] { evraLioId.toString()});
				// True when at least one row matched the id, which the unique index limits to one.
				return res > 0;
			} finally {
				db.close();
			}
		}

		public void updateAccessTimes (List<Token> ids, long accessTime)
		{
			SyncService.updateUiThreadFlag();
			final SQLiteDatabase db = getWritableDatabase();
			try {
				final ContentValues values = new ContentValues();
				values.put(COL_ACCESS_TIME, accessTime);
				// The ids are joined by ListSerializer and placed directly in the SQL text, so no
				// selection arguments are passed.
				final ListSerializer ls = new ListSerializer();
				for (Token id : ids) {
					ls.appendString(id.toString());
				}

				db.update(TABLE_NAME, values, COL_EVRALIO_ID  + " IN (" + ls.toString() + ")", null);
			} finally {
				db.close();
			}
		}

		public void loadRecentIds ()
		{
			SyncService.updateUiThreadFlag();
			final SQLiteDatabase db = getWritableDatabase();
			try {
				// Reads at most 1000 ids ordered by newest access time, or null when the table is
				// empty.
				List<Token> keys = queryRecentIds(db, 1000);
				if (keys != null) {

					final ListSerializer ls = new ListSerializer();
					for (final Token key : keys) {
						ls.appendString(key.toString());
					}

				}
			} finally {
				db.close();
			}
		}

		/**
		 * Sets entry.rowId from the insert; db.insert returns -1 on failure, which later fails the
		 * positive-row-id check in EvraLioCache.put.
		 */
		public static void insert (SQLiteDatabase db, EvraLioEntry entry)
		{
			// The definition is stored as the bytes of its JSON text; readEntry rebuilds it with
			// new String over the same bytes, both using the platform default charset.
			final byte[] defBytes = EvraLioSerializer.toJson(entry.definition).toString().getBytes();

			final ContentValues v = new ContentValues();
			ActivityLauncher.putJid(v, COL_EVRALIO_ID, entry.evraLioId);
			v.put(COL_EVRALIO_NAME, entry.name);
			v.put(COL_DEFINITION, defBytes);
			v.put(COL_SEARCH_KEY, entry.searchKey);
			v.put(COL_ACCESS_TIME, entry.accessTime);
			// meta must be a BitmapFrames, or the cast throws before anything is inserted.
			v.put(COL_FRAMES, ((BitmapFrames) entry.meta).encodeFrames());
			v.put(COL_THUMBNAILS, ((BitmapFrames) entry.meta).encodeThumbnails());
			v.put(COL_UPDATE_TIME, entry.updateTime);
			ActivityLauncher.putJid(v, COL_ENTERPRISE_ID, entry.enterpriseId);

			entry.rowId = db.insert(TABLE_NAME, null, v);
		}

		public static EvraLioEntry readEntry (Cursor c)
		{
			// column order: _id, a, b, c, d, e, f, g, h, i
			final long rowId = c.getLong(0);
			final Token evraLioId = ActivityLauncher.pollIdFromString(c.getString(1));
			final String name = c.getString(2);
			// Columns are read by index in any order; only the indexes must match the layout.
			final byte[] defBytes = c.getBlob(5);
			final String searchKey = c.getString(3);
			final long accessTime = c.getLong(4);
			final Token enterpriseId = ActivityLauncher.pollIdFromString(c.getString(9));

			final Marker definition = ActivityLauncher.parseEvraLioSafe(new String(defBytes));
			// A fresh session store from the shared factory is filled with the frames and
			// thumbnails blobs that insert wrote.
			final Tagged meta = ((SessionStoreFactory) ActivityLauncher.jsonLogger).newSessionStore();
			BitmapFrames frames = (BitmapFrames) meta;
			frames.setFrames(c.getBlob(6));
			frames.setThumbnails(c.getBlob(7));
			// Rows that predate the version 2 migration hold null here and come back with update
			// time 0.
			final long updateTime = c.isNull(8) ? 0 : c.getLong(8);

			final EvraLioEntry entry = new EvraLioEntry(evraLioId, name, definition, meta, searchKey, accessTime, updateTime, enterpriseId);
			// The row id is not a constructor argument, so it is set afterwards; it is the value
			// EvraLioCache.put checks.
			entry.rowId = rowId;
			return entry;
		}

		public final EvraLioEntry queryById (SQLiteDatabase db, Token evraLioId)
		{
			final Cursor c = db.rawQuery(
				selectByIdSql,
				new String[] { String.valueOf(evraLioId) });
			try {
				if (! c.moveToFirst()) {
					return null;
				}

				final EvraLioEntry entry = readEntry(c);
				return entry;
			} finally {
				c.close();
			}
		}

		public final List<EvraLioEntry> queryByIds (SQLiteDatabase db, Token... evraLioIds)
		{
			// Null covers both empty input and no matching rows, so callers such as getAll must
			// treat null as no results.
			if (evraLioIds == null || evraLioIds.length == 0) return null;
			final ListSerializer ls = new ListSerializer();
			for (final Token evraLioId : evraLioIds) {
				ls.appendString(evraLioId.toString());
			}

			// Row order follows SQLite, since the query has no ORDER BY.
			final String sql = TextUtils2.formatUs(
				"select * from %s where %s IN(%s)",
				new Object[] {
					TABLE_NAME,
					COL_EVRALIO_ID,
					ls.toString()
				}
			);

			final Cursor c = db.rawQuery(sql, null);
			try {
				if (! c.moveToFirst()) {
					return null;
				}

				final List<EvraLioEntry> res = new ArrayList<>();
				do {
					final EvraLioEntry entry = readEntry(c);
					res.add(entry);
				} while (c.moveToNext());
				return res;
			} finally {
				c.close();
			}
		}

		/**
		 * Same shape as queryByIds but matching the search key column, and static since it uses no
		 * instance state; removeOrphans reaches it through findByNames with enterprise.
		 */
		public static List<BitmapFrameMarker> queryByNames (SQLiteDatabase db, String... names)
		{
			if (names == null || names.length == 0) return null;
			final ListSerializer ls = new ListSerializer();
			for (final String name : names) {
				ls.appendString(name);
			}

			final String sql = TextUtils2.formatUs(
				"select * from %s where %s IN(%s)",
				new Object[] {
					TABLE_NAME,
					COL_SEARCH_KEY,
					ls.toString()
				}
			);

			final Cursor c = db.rawQuery(sql, null);
			try {
				if (! c.moveToFirst()) {
					return null;
				}

				final  List<BitmapFrameMarker> res = new ArrayList<>();
				do {
					final EvraLioEntry entry = readEntry(c);
					res.add(entry);
				} while (c.moveToNext());
				return res;
			} finally {
				c.close();
			}
		}

		public static String selectRecentSql = TextUtils2.formatUs(
			"Select * from %s order by %s desc limit ?",
			new Object[] {
				TABLE_NAME,
				COL_ACCESS_TIME
			});

		public final List<Token> queryRecentIds (SQLiteDatabase db, int limit)
		{
			final Cursor c = db.rawQuery(
				selectRecentSql,
				new String[] { String.valueOf(limit) });
			try {
				if (! c.moveToFirst()) return null;
				final List<Token> res = new ArrayList<>();
				do {
					// Only the id column at position 1 is decoded; the rest of each row is
					// ignored.
					final Token evraLioId = ActivityLauncher.pollIdFromString(c.getString(1));
					res.add(evraLioId);
				} while (c.moveToNext());
				return res;
			} finally {
				c.close();
			}
		}

		/**
		 * Writes a text table of every row's scalar fields: a header row, an all-empty row, then
		 * one row per entry, leaving out the definition and image blobs.
		 */
		public synchronized void dumpTo (TextBuilder tb)
		{
			tb.appendEscaped("DbEvraLioRoster");
			final List<Object[]> rs = new LinkedList<>();
			rs.add(new Object[] {
					"RowId", "EvraLioId", "EvraLioName",
					"SearchKey", "AccessTime", "UpdateTime", "EnterpriseId"
				});

			rs.add(new Object[] {
					"", "", "",
					"", "", "", ""
				});

			// One lengths entry per column and one separator between each adjacent pair, six for
			// seven columns.
			final int[] lengths = new int[] {1, 1, 1, 1, 1, 1, 1};
			final String[] break_before = new String[] {" | ", " | ", " | ", " | ", " | ", " | "};
			final SQLiteDatabase db = getReadableDatabase();
			try {
				final Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
				try {
					if (cursor.moveToFirst()) {
						do {
							try {
								final EvraLioEntry entry = readEntry(cursor);
								rs.add(new Object[] {
										entry.rowId, entry.evraLioId, entry.name,
										entry.searchKey, entry.accessTime, entry.updateTime, entry.enterpriseId
									});

							} catch (Exception innerException) {
								// A row that fails to decode is logged and skipped so the rest of
								// the table still prints.
								AppLogger.logError(innerException, "DbEvraLioRoster.debug");
							}

						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			} finally {
				db.close();
			}

			final String table = TextUtils2.formatTable(rs.toArray(new Object[rs.size()][]), lengths, break_before);
			tb.builder.append(table);
		}

}
