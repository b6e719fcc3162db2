/*
 * Persists facet records in table t1 of f.db and keeps the shared FacetStore in step with every
 * write. upsertFacet inserts, skips or updates a row depending on the stored record's createdAt
 * stamp. loadAll rebuilds each row into a packet in the order FacetRecord's constructor reads it.
 * Each public method opens the database and closes it in a finally block, and holds this object's
 * lock. Schema version 3 is reached through onUpgrade steps that log failures rather than abort.
 */
package app.facet.db;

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
import com.crashlytics.android.Crashlytics;
import contact.ProtocolConstants;

import java.util.LinkedList;
import java.util.List;

public class FacetDatabase extends SQLiteOpenHelper implements BaseColumns {

    private static final String COLUMN_ADDRESS_PIN = "m";
    private static final String COLUMN_ADMIN_ID = "i";
    private static final String COLUMN_ALIAS = "k";
    private static final String COLUMN_CONTENT = "l";
    private static final String COLUMN_CREATED_BY = "g";
    private static final String COLUMN_CREATION_TIME = "h";
    private static final String COLUMN_FACET_ID = "a";
    private static final String COLUMN_FACET_PATH = "j";
    private static final String COLUMN_NAME = "c";
    private static final String COLUMN_OBJ_FACET = "f";
    private static final String COLUMN_PHOTO_ID = "e";
    private static final String COLUMN_STATUS = "d";
    private static final String COLUMN_UPDATE_TIME = "b";
    private static final String TABLE = "t1";
    private static final String DATABASE_NAME = "f.db";

    /**
     * Store that every write and load updates; FacetCentral passes in the one it reads from.
     */
    public FacetStore facetStore;

    public FacetDatabase(FacetStore fs) {
        super(SyncService.INSTANCE.context, DATABASE_NAME, null, 3);
        facetStore = fs;
    }

    /**
     * Matches the stored record by contactId. A missing record is inserted and yields INSERT. An
     * equal createdAt yields NO_CHANGE without touching the database. Any other createdAt writes
     * changed columns and yields UPDATE.
     */
    public synchronized SaveAction upsertFacet(FacetRecord record) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            FacetRecord oldRecord = (FacetRecord) facetStore.getFacet(record.contactId);
            // The path is stored as a blob of its bytes in the default charset; loadAll turns them
            // back into a String.
            byte[] pathBytes = record.path != null ? record.path.getBytes() : null;

            if (oldRecord == null) {
                ContentValues values = new ContentValues();
                ActivityLauncher.putJid(values, COLUMN_FACET_ID, record.contactId);
                // Column b holds createdAt and column h holds updateTime. loadAll and FacetRecord
                // read them back in that same crossed order, so the pairing must stay consistent
                // across all three.
                values.put(COLUMN_UPDATE_TIME, record.createdAt);
                values.put(COLUMN_NAME, record.name);
                values.put(COLUMN_STATUS, record.label);
                values.put(COLUMN_PHOTO_ID, record.handle);
                values.put(COLUMN_OBJ_FACET, record.details.encode());
                ActivityLauncher.putJid(values, COLUMN_CREATED_BY, record.ownerId);
                values.put(COLUMN_CREATION_TIME, record.updateTime);
                ActivityLauncher.putJid(values, COLUMN_ADMIN_ID, record.adminId);
                values.put(COLUMN_ALIAS, record.name2);
                values.put(COLUMN_CONTENT, pathBytes);
                values.put(COLUMN_ADDRESS_PIN, record.addressPin);

                try {
                    // The rowId from the insert is set before putFacet, which asserts that it is
                    // positive.
                    record.setRowId(db.insertWithOnConflict(TABLE, null, values, 0));
                } catch (AssertionError e) {
                    Crashlytics.log("Error Inserting Values: " + values);
                    Crashlytics.logException(e);
                    return SaveAction.NO_CHANGE;
                }
                facetStore.putFacet(record);
                return SaveAction.INSERT;
            } else if (oldRecord.createdAt == record.createdAt) {
                return SaveAction.NO_CHANGE;
            } else {
                ContentValues values = new ContentValues();
                // Each column is compared as text against the stored record and put only when it
                // differs.
                AndroidUtils.putIfChanged(values, COLUMN_UPDATE_TIME, String.valueOf(oldRecord.createdAt), String.valueOf(record.createdAt));
                AndroidUtils.putIfChanged(values, COLUMN_NAME, oldRecord.name, record.name);
                AndroidUtils.putIfChanged(values, COLUMN_STATUS, oldRecord.label, record.label);
                AndroidUtils.putIfChanged(values, COLUMN_PHOTO_ID, oldRecord.handle, record.handle);
                AndroidUtils.putIfChanged(values, COLUMN_OBJ_FACET, oldRecord.details.encode(), record.details.encode());
                AndroidUtils.putIfChanged(values, COLUMN_CREATED_BY, oldRecord.ownerId.toString(), record.ownerId.toString());
                AndroidUtils.putIfChanged(values, COLUMN_CREATION_TIME, String.valueOf(oldRecord.updateTime), String.valueOf(record.updateTime));
                AndroidUtils.putIfChanged(values, COLUMN_ADMIN_ID, oldRecord.adminId.toString(), record.adminId.toString());
                AndroidUtils.putIfChanged(values, COLUMN_ALIAS, oldRecord.name2, record.name2);
                AndroidUtils.putIfChanged(values, COLUMN_ADDRESS_PIN, oldRecord.addressPin, record.addressPin);
                // The content column is put unconditionally, so the size check below always passes
                // and the update runs.
                values.put(COLUMN_CONTENT, pathBytes);
                if (values.size() > 0) {
                    db.update(TABLE, values, "a=?", new String[]{String.valueOf(oldRecord.contactId)});
                    // Keeps the original row id so the in-memory record still matches its database
                    // row.
                    record.setRowId(oldRecord.rowId);
                    facetStore.putFacet(record);
                }
                return SaveAction.UPDATE;
            }
        } catch (Exception e) {
            Crashlytics.log(String.format("acceptContact => ContactId : %s", record.contactId));
            Crashlytics.logException(e);
            // Logs the contact id with the exception and then rethrows it; the finally block still
            // closes the database.
            throw e;
        } finally {
            db.close();
        }
    }


    /**
     * Drops table t1 and rebuilds it through onCreate, which also recreates the unique index.
     */
    public synchronized void recreateTables() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("DROP TABLE IF EXISTS t1");
            onCreate(db);
        } finally {
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE t1 (_id INTEGER PRIMARY KEY AUTOINCREMENT not null,").append(COLUMN_FACET_ID).append(" Text ").append(" not null,")
                .append(COLUMN_UPDATE_TIME).append(" INTEGER not null,");
        builder.append(COLUMN_NAME).append(" TEXT,").append(COLUMN_STATUS).append(" TEXT,");
        builder.append(COLUMN_PHOTO_ID).append(" TEXT,").append(COLUMN_OBJ_FACET).append(" TEXT,");
        builder.append(COLUMN_CREATED_BY).append(" Text ").append(" not null,").append(COLUMN_CREATION_TIME);
        builder.append(" INTEGER not null,").append(COLUMN_ADMIN_ID).append(" Text ").append(" not null,");
        builder.append(COLUMN_FACET_PATH).append(" TEXT,").append(COLUMN_ALIAS).append(" TEXT not null,");
        builder.append(COLUMN_CONTENT).append(" BLOB,").append(COLUMN_ADDRESS_PIN).append(" TEXT);");

        sqLiteDatabase.execSQL(builder.toString());
        // Limits each facet id to one row; the upsert update path locates that row by this column.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX a_index on t1(a)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldI, int newI) {
        if (oldI < 2) {
            try {
                // Adds column m at the end, which keeps it at index 13, the same position a fresh
                // table gives it.
                sqLiteDatabase.execSQL("ALTER TABLE t1 ADD COLUMN m TEXT;");
            } catch (Exception e) {
                AppLogger.logError(e, "dbMigrationV2 failed");
            }
        }

        if (oldI < 3) {
            try {
                // Removes every row whose facet id text starts with '9'.
                sqLiteDatabase.delete("t1", "a like '9%'", null);
            } catch (Exception e) {
                AppLogger.logError(e, "dbMigrationV3 failed");
            }
        }
    }

    public synchronized void deleteFacet(Token facetId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The facet is removed from memory before its row is deleted, and the database is
            // closed even if the delete throws.
            facetStore.removeFacet(facetId);
            db.delete("t1", "a=?", new String[]{String.valueOf(facetId)});
        } finally {
            db.close();
        }
    }

    /**
     * Rows are read back in table order and each is put into the store, replacing any entry with
     * the same id.
     */
    public synchronized void loadAll() {
        SQLiteDatabase db = getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery("select * from t1", null);

            if (cursor.moveToFirst()) {
                do {
                    long rowId = cursor.getLong(0);
                    Token facetId = ActivityLauncher.pollIdFromString(cursor.getString(1));
                    // Rebuilds the packet layout that FacetRecord reads: id, b, c to f, g, h, i,
                    // k, the l blob as text, then m. Column j is not included.
                    PacketBuilder writer = new PacketBuilder();
                    writer.appendId(facetId);
                    writer.appendLong(cursor.getLong(2));
                    writer.appendString(cursor.getString(3));
                    writer.appendString(cursor.getString(4));
                    writer.appendString(cursor.getString(5));
                    writer.appendString(cursor.getString(6));
                    writer.appendId(ActivityLauncher.pollIdFromString(cursor.getString(7)));
                    writer.appendLong(cursor.getLong(8));
                    writer.appendId(ActivityLauncher.pollIdFromString(cursor.getString(9)));
                    writer.appendString(cursor.getString(11));  // alias
                    byte[] contentBytes = cursor.getBlob(12);
                    writer.appendString(contentBytes != null ? new String(contentBytes) : null);
                    writer.appendString(cursor.getString(13));
                    ByteReader stream = (ByteReader) writer.toPacket();
                    // The id is consumed here; the constructor below reads the rest of the stream.
                    Token channelId = stream.readId();
                    FacetRecord record = null;
                    if (ProtocolConstants.isFacetToken(channelId)) {
                        record = new FacetRecord(rowId, channelId, stream);
                    }
                    facetStore.putFacet(record);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } finally {
            db.close();
        }
    }

    /**
     * Appends a text table of every row to builder: a header row, a blank row, then one row per
     * database row, with column b shown as a formatted date.
     */
    public synchronized void dumpRoster(TextBuilder builder) {
        builder.appendEscaped("DbFacetRoster");
        List<Object[]> rows = new LinkedList<>();
        rows.add(new Object[]{"RowId", "FacetId", "UpdateTime", "Name", "PhotoId", "Status", "CreatedBy",
                "CreationTime", "AdminId", "FacetPath", "ObjFacet", "State", "Location"});
        rows.add(new Object[]{"", "", "", "", "", "", "", "", "", "", "", "", ""});

        // One alignment per column, thirteen in all; thirteen columns need twelve separators.
        int[] alignments = {0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1};
        String[] columnSeparators = {" | ", " | ", " | ", " | ", " | ", " | ", " | ", " | ", " | ", " | ", " | ", " | "};

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = getReadableDatabase();
            cursor = db.rawQuery("select * from t1", null);

            if (cursor.moveToFirst()) {
                do {
                    Object[] columns = new Object[13];
                    long rowId = cursor.getLong(0);
                    Token facetId = ActivityLauncher.pollIdFromString(cursor.getString(1));
                    long creationTime = cursor.getLong(2);
                    String name = cursor.getString(3);
                    String status = cursor.getString(4);
                    String photoId = cursor.getString(5);
                    Token createdBy = ActivityLauncher.pollIdFromString(cursor.getString(7));
                    long updateTime = cursor.getLong(8);
                    Token adminId = ActivityLauncher.pollIdFromString(cursor.getString(9));
                    String facetPath = cursor.getString(11);
                    String objFacet = cursor.getString(6);
                    String stateISO = cursor.getString(10);
                    String location = cursor.getString(13);
                    columns[0] = rowId;
                    columns[1] = facetId;
                    columns[2] = DateUtils2.formatDateTime(creationTime);
                    columns[3] = name;
                    columns[4] = status;
                    columns[5] = photoId;
                    columns[6] = createdBy;
                    columns[7] = updateTime;
                    columns[8] = adminId;
                    columns[9] = facetPath;
                    columns[10] = objFacet;
                    columns[11] = stateISO;
                    columns[12] = location;
                    rows.add(columns);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // Copies the list into an array because formatTable takes a two-dimensional array.
        Object[][] objArray = new Object[rows.size()][];

        int voteItemsIndex = 0;
        for (Object[] voiceItem : rows) {
            objArray[voteItemsIndex] = voiceItem;
            voteItemsIndex++;
        }

        String table = TextUtils2.formatTable(objArray, alignments, columnSeparators);
        builder.builder.append(table);
    }

}
