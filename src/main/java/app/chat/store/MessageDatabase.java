/*
 * Stores chat messages in the SQLite table t1 through an SQLiteOpenHelper. A companion table t2
 * exists only to hand out increasing message ids. For each non-system chat, the latest message is
 * mirrored into the tables kept by MessageTable. Most public entry points are synchronized on the
 * instance, open a database handle, run one of the precomputed queries or a write, and close the
 * handle in a finally block. The unsynchronized helpers that take an SQLiteDatabase are called
 * from inside those sections with the handle already open. Rows become ChatMessage or FileMessage
 * objects by reading columns by position, so every reader depends on the column order created in
 * onCreate.
 */
package app.chat.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.db.roster.RosterFilter;
import app.media.ComparablePlayable;
import app.media.MediaTag;
import app.media.SerializableItem;
import app.recent.cache.RecentCache;
import app.sync.chat.SyncChatClient;
import app.sync.model.Tagged;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.ByteStringMap;
import app.util.DateUtils2;
import app.util.LongSet;
import app.util.SortedStringSet;
import app.util.TextBuilder;
import app.util.TextUtils2;
import app.util.TimedKeySet;
import contact.ContactId;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Table columns are single letters, and readers use positions 0 to 17 (_id, a through q), not
 * names. Adding or reordering a column in onCreate or onUpgrade shifts every getX(index) call in
 * readMessage, readRow, loadBatch, loadQueueBatch and exportMessages.
 */
public class MessageDatabase extends SQLiteOpenHelper implements BaseColumns {
    /**
     * Zero-column values used when inserting into t2. Together with the _ID null-column argument,
     * SQLite stores NULL in _id, and that column assigns the next autoincrement value.
     */
    public static final ContentValues emptyValues = new ContentValues(0);
    /**
     * Expands to "a = ?", the filter on the chat token column. Each query that embeds it needs the
     * chat token's string form bound first.
     */
    public static final String chatIdFilter = TextUtils2.formatUs("%s = ?", "a");

    public static final String countQuery;
    public static final String notificationQuery;
    public static final String pushQuery;
    public static final String notifyQuery;
    public static final String ownMessagesQuery;
    public static final String awaitingQuery;
    public static final String byChatQuery;
    public static final String chatRecentQuery;
    public static final String chatDeleteQuery;
    public static final String chatBeforeDateQuery;
    public static final String chatAllQuery;
    public static final String unsentByChatQuery;
    public static final String unsentQuery;
    public static final String chatSearchQuery;
    public static final String byIdQuery;
    public static final String statusByIdQuery;
    public static final String latestByChatQuery;
    public static final String chatPageQuery;
    public static final String chatPageBeforeQuery;
    public static final String rowByIdAndChatQuery;
    public static final String lastRowQuery;
    public static final String pendingStatusQuery;

    static {
        // Selects the single newest row (highest _id) of one chat whose column e is not 56.
        // findLastMessage uses it to refresh the chat summary after inserts, deletes and upgrades.
        lastRowQuery = TextUtils2.formatUs(
                "select * from %s where %s and %s != %d order by %s desc limit %d",
                "t1", chatIdFilter, "e", (byte) 56,
                _ID, 1);

        // Takes no bind arguments. It selects rows with h equal to 12 or 13 and e not equal to 56,
        // whose column o holds one of the characters 0 to 3. Column o stores the first character
        // of the chat token string, as written by insertRow and updateMessage.
        pendingStatusQuery = TextUtils2.formatUs(
                "select * from %s where (%s = %d or %s = %d) and %s != %d and (%s = %s or %s = %s or %s = %s or %s = %s)",
                "t1", "h", (byte) 12, "h", (byte) 13, "e", (byte) 56,
                "o", '0', "o", '1', "o", '2', "o", '3');

        // Binds a lower _id bound and returns at most 7 rows above it with h of 12 or 13, newest
        // first. A bound of -1 lets every row with a positive _id qualify.
        notifyQuery = TextUtils2.formatUs(
                "select * from %s where %s > ? and (%s = %d or %s = %d) and %s != %d order by %s desc limit %d",
                "t1", _ID, "h", (byte) 12, "h", (byte) 13, "e", (byte) 56, _ID, 7);
        // First page of a chat: the 51 rows with the highest _id, newest first.
        chatPageQuery = TextUtils2.formatUs("select * from %s where %s order by %s desc limit %d",
                "t1", chatIdFilter, _ID, 51);
        // Later pages use "<=", so the row whose _id is passed is returned again at the top of the
        // next page.
        chatPageBeforeQuery = TextUtils2.formatUs("select * from %s where %s and %s <= ? order by %s desc limit %d",
                "t1", chatIdFilter, _ID, _ID, 51);
        // Looks up a single row by its primary key; queryById uses it.
        byIdQuery = TextUtils2.formatUs("select * from %s where %s = ?", "t1", _ID);
        // Reads only the h and i columns of one row, for loadBytesById.
        statusByIdQuery = TextUtils2.formatUs("select %s, %s from %s where %s = ?", "h", "i", "t1", _ID);

        // Binds column b and an _id watermark. It returns up to 100 rows above the watermark,
        // oldest first, whose h is 4 or 1, so repeated calls with an advancing watermark walk the
        // whole backlog.
        unsentByChatQuery = TextUtils2.formatUs(
                "select * from %s where %s = ? and (%s = %d or %s = %d) and %s > ? order by %s asc limit %d",
                "t1", "b", "h", (byte) 4, "h", (byte) 1, _ID, _ID, 100);
        // Like unsentByChatQuery, but it excludes one chat token (column a) instead of matching b,
        // and takes rows with h of 12 or 14.
        unsentQuery = TextUtils2.formatUs(
                "select * from %s where (%s = %d or %s = %d) and %s != ? and %s > ? order by %s asc limit %d",
                "t1", "h", (byte) 12, "h", (byte) 14, "a", _ID, _ID, 100);
        // Up to 100 rows whose i column is 18, oldest first. loadInteractiveMessages groups them
        // per chat.
        pushQuery = TextUtils2.formatUs("select * from %s where %s = %d order by %s asc limit %d",
                "t1", "i", (byte) 18, _ID, 100);
        // Up to 100 rows whose h column is 10, oldest first. loadPendingMessages groups them per
        // chat.
        ownMessagesQuery = TextUtils2.formatUs("select * from %s where %s = %d order by %s asc limit %d",
                "t1", "h", (byte) 10, _ID, 100);

        // Matches one chat's rows with e of 56 and h of 4 in ascending _id order.
        // loadLatestMessage reads only the first row, which is the lowest _id among them.
        latestByChatQuery = TextUtils2.formatUs(
                "select * from %s where %s = ? and  %s = %d and %s = %d order by %s asc",
                "t1", "a", "e", (byte) 56, "h", (byte) 4, _ID);

        // Binds the message id (column c) and then column b. The unique index on (c, b) guarantees
        // at most one match.
        rowByIdAndChatQuery = TextUtils2.formatUs("select * from %s where %s = ? and %s = ?", "t1", "c", "b");
        // The row limit is a bind parameter here. loadRecentChatMessages passes it as text, and
        // the rows come back newest first.
        chatRecentQuery = TextUtils2.formatUs(
                "select * from %s where (%s = %d or %s = %d or %s = %d or %s = %d) and %s = ? order by %s desc limit ?",
                "t1", "e", (byte) 36, "e", (byte) 35, "e", (byte) 34, "e", (byte) 42, "a", _ID);
        // Rows with e of 36 or 35 across all chats, newest first, capped at 20000.
        notificationQuery = TextUtils2.formatUs(
                "select * from %s where (%s = %d or %s = %d) order by %s desc limit %d",
                "t1", "e", (byte) 36, "e", (byte) 35, _ID, 20000);
        chatDeleteQuery = TextUtils2.formatUs("select * from %s where %s is not null and %s = ?", "t1", "j", "a");
        // Takes chat token then timestamp. It keeps only rows with a non-null j whose g is at or
        // below the timestamp.
        chatBeforeDateQuery = TextUtils2.formatUs("select * from %s where %s is not null and %s = ? and %s <= ?",
                "t1", "j", "a", "g");
        // All rows of one chat that carry a non-null j. Rows without j are still deleted by the
        // callers, but they never appear in the collected list.
        chatAllQuery = TextUtils2.formatUs("select * from %s where %s is not null and %s = ? ", "t1", "j", "a");
        // Binds j first and then the chat token.
        chatSearchQuery = TextUtils2.formatUs("select * from %s where %s = ? and %s = ?", "t1", "j", "a");
        // Counts rows sharing a j value. The delete paths use it to decide whether any remaining
        // message still uses an attachment.
        countQuery = TextUtils2.formatUs("select count(*) from %s where %s = ?", "t1", "j");
        // Rows with e of 31 across all chats, newest first, with no limit.
        awaitingQuery = TextUtils2.formatUs("select * from %s where (%s = %d) order by %s desc",
                "t1", "e", (byte) 31, _ID);
        // Filters on column j, not on the chat column a.
        byChatQuery = TextUtils2.formatUs("select * from %s where %s = ?", "t1", "j");
    }

    /**
     * Keeps the chat-level tables that onCreate creates and recreateTables drops. Writes to it
     * happen alongside t1 writes for non-system chats.
     */
    public MessageTable chatTable = new MessageTable();

    /**
     * Opens "m.db" at schema version 10. Raising this number requires a matching "oldVersion <"
     * step in onUpgrade.
     */
    public MessageDatabase() {
        super(SyncService.INSTANCE.context, "m.db", null, 10);
    }

    /**
     * Callback from storeMessages, invoked once for each message that did not already exist and
     * was newly inserted. The message already carries its new rowId.
     */
    public interface MessageVisitor {
        void onInserted(Token key, ChatMessage message);
    }

    /**
     * Returns null when no row has this _id. Otherwise it returns a two-byte array: column h, then
     * column i.
     */
    public synchronized byte[] loadBytesById(long id) {
        final SQLiteDatabase db = this.getReadableDatabase();
        try {
            final Cursor c = db.rawQuery(statusByIdQuery,
                    new String[]{String.valueOf(id)});
            try {
                if (c.moveToFirst()) {
                    byte[] r = new byte[2];
                    // Both values are read as short and then narrowed, so only the low 8 bits
                    // survive. A stored 300, for example, comes back as 44.
                    r[0] = (byte) c.getShort(0);
                    r[1] = (byte) c.getShort(1);
                    return r;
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
     * The content flag is true, so the payload blob and thumbnail are decoded as well. Returns
     * null if the row is gone.
     */
    public synchronized ChatMessage loadMessage(long rowId) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getReadableDatabase();
        try {
            return queryById(db, rowId, true);
        } finally {
            db.close();
        }
    }

    /**
     * Fixed cap of 1000 rows. Only rows whose attachment file exists make it into the list, so the
     * result can be shorter.
     */
    public synchronized List<SerializableItem> loadRecentMessages(Token id) {
        return loadRecentChatMessages(id, 1000);
    }

    /**
     * Result is keyed by chat in first-seen order, with at most 100 messages in total across all
     * chats.
     */
    public synchronized Map<Token, LinkedList<ComparablePlayable>> loadInteractiveMessages() {
        SyncService.updateUiThreadFlag();
        return loadMessagesGrouped(pushQuery);
    }

    public synchronized Map<Token, LinkedList<ComparablePlayable>> loadPendingMessages() {
        SyncService.updateUiThreadFlag();
        return loadMessagesGrouped(ownMessagesQuery);
    }

    /**
     * Each call rereads the stored top row id, so the caller must advance that preference itself,
     * or the same rows are returned again.
     */
    public synchronized List<ComparablePlayable> loadNewNotifyMessages() {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = getReadableDatabase();

        final List<ComparablePlayable> result = new LinkedList<ComparablePlayable>();
        try {
            // If the preference was never written, -1 is used and every qualifying row counts as
            // new, limited to the 7 newest.
            long topRowId = ActivityLauncher.getPrefStore().getLong2("PrefNotifTopRowId", -1L);
            final Cursor c = db.rawQuery(notifyQuery, new String[]{String.valueOf(topRowId)});
            if (c.moveToFirst()) {
                do {
                    ChatMessage msg = readMessage(c, true);
                    result.add(msg);
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Returns fully decoded messages, including payloads, in table order. The list is empty when
     * nothing matches.
     */
    public synchronized List<ComparablePlayable> loadPendingStatusMessages() {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = getReadableDatabase();

        final List<ComparablePlayable> result = new LinkedList<ComparablePlayable>();
        try {
            final Cursor c = db.rawQuery(pendingStatusQuery, null);
            if (c.moveToFirst()) {
                do {
                    ChatMessage msg = readMessage(c, true);
                    result.add(msg);
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Drops and recreates every table on one open handle, discarding all stored messages and chat
     * records.
     */
    public synchronized void resetTables() {
        SyncService.updateUiThreadFlag();
        recreateTables();
    }

    /**
     * Builds the version 10 schema directly, so a fresh install never runs onUpgrade. The columns
     * here must stay in the order the positional readers expect.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // CHATS
        chatTable.createTables(db);

        // MESSAGES INDEX
        db.execSQL("CREATE TABLE t2 (" + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT not null);");

        // MESSAGES
        StringBuilder sb = new StringBuilder();
        // Column order: a chat token, b contact id, c message id, d sender, e, f flags, g
        // timestamp, h, i, j attachment key, k payload, l thumbnail, m quoted id map, n, o chat
        // type character, p, q extras.
        sb.append("CREATE TABLE t1 (");
        sb.append(_ID + " INTEGER PRIMARY KEY AUTOINCREMENT not null");
        sb.append(",a Text ");
        sb.append(" not null,");
        sb.append("b TEXT not null,");
        sb.append("c");
        sb.append(" INTEGER not null,");
        sb.append("d Text ");
        sb.append(" not null,");
        sb.append("e INTEGER not null,");
        sb.append("f INTEGER not null,");
        sb.append("g INTEGER not null,");
        sb.append("h INTEGER not null,");
        sb.append("i INTEGER not null,");
        sb.append("j TEXT,");
        sb.append("k BLOB,");
        sb.append("l BLOB,");
        sb.append("m TEXT,");
        sb.append("n TEXT,");
        sb.append("o TEXT,");
        sb.append("p TEXT,");
        sb.append("q TEXT);");

        db.execSQL(sb.toString());
        db.execSQL("CREATE INDEX a_index on t1(a)");
        // Unique on (message id, contact). A second insert with the same pair fails, which is why
        // storeMessages probes with rowByIdAndChatQuery before inserting.
        db.execSQL("CREATE UNIQUE INDEX b_index on t1(c, b)");
        db.execSQL("CREATE INDEX c_index on t1(h)");
        db.execSQL("CREATE INDEX d_index on t1(i)");
        db.execSQL("CREATE INDEX e_index on t1(e)");
        db.execSQL("CREATE INDEX f_index on t1(j)");
        db.execSQL("CREATE INDEX n_index on t1(n)");
        db.execSQL("CREATE INDEX o_index on t1(o)");
        db.execSQL("CREATE INDEX p_index on t1(p)");
    }

    /**
     * Upgrade steps are cumulative: a database at version 1 runs every block from "< 2" to "< 10"
     * in order. Most column additions catch their own exception so that a column that already
     * exists does not stop the later steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.logInfo("onUpgrade t1 From => " + oldVersion + ", To => " + newVersion);

        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE t1 ADD COLUMN l BLOB;");
                db.execSQL("ALTER TABLE t1 ADD COLUMN m TEXT;");
            } catch (Exception ae) {
                AppLogger.logError(ae, "dbMigrationV2 failed");
            }
            // Runs for both the "< 2" and "< 3" steps, so a version 1 database has its states
            // migrated twice.
            ActivityLauncher.migrateMessageStates(db);
        }

        if (oldVersion < 3) {
            ActivityLauncher.migrateMessageStates(db);
        }

        // Removes all rows whose e column is 56.
        if (oldVersion < 4) {
            try {
                db.delete("t1", "e = ?", new String[]{
                        String.valueOf(56),
                });
            } catch (Exception ae) {
                AppLogger.logError(ae, "dbMigrationV4 failed");
            }
        }

        // Clears column m on rows whose e is 56; every other row keeps its m value.
        if (oldVersion < 5) {
            try {
                final String filter = "e = ?";
                final String[] args = new String[]{String.valueOf(56)};
                final ContentValues values = new ContentValues();
                values.put("m", (String) null);

                db.update("t1", values, filter, args);
            } catch (Exception ae) {
                AppLogger.logError(ae, "dbMigrationV5 failed");
            }
        }

        if (oldVersion < 6) {
            try {
                db.execSQL("ALTER TABLE t1 ADD COLUMN n TEXT;");
                db.execSQL("CREATE INDEX n_index on t1(n)");
            } catch (Exception ae) {
                AppLogger.logError(ae, "dbMigrationV6 failed");
            }
        }

        // After adding column o, each existing row is backfilled with the first character of its
        // parsed chat token, the same value insertRow writes for new rows.
        if (oldVersion < 7) {
            try {
                db.execSQL("ALTER TABLE t1 ADD COLUMN o TEXT;");
                db.execSQL("CREATE INDEX o_index on t1(o)");
            } catch (Exception ae) {
                AppLogger.logError(ae, "dbMigrationV7 failed");
            }

            final String getAll = TextUtils2.formatUs("select * from %s",
                    "t1");
            final Cursor c3 = db.rawQuery(getAll,
                    null);
            try {
                if (c3.moveToFirst()) {
                    do {
                        try {
                            long rowId = c3.getLong(0);
                            String id = c3.getString(1);
                            // A row whose token cannot be parsed throws into the empty catch,
                            // stays with a null o, and the loop moves on to the next row.
                            Token tok = ActivityLauncher.pollIdFromString(id);

                            final ContentValues values = new ContentValues();
                            values.put("o", String.valueOf(tok.toString().charAt(0)));

                            db.update("t1", values, "_id = ?",
                                    new String[]{String.valueOf(rowId)});
                        } catch (Exception ignore) {
                        }
                    } while (c3.moveToNext());
                }
            } catch (Exception ae) {
                AppLogger.logError(ae, "assignChatIdType");
                c3.close();
            }
        }

        if (oldVersion < 8) {
            try {
                db.execSQL("ALTER TABLE t1 ADD COLUMN p TEXT;");
                db.execSQL("CREATE INDEX p_index on t1(p)");
            } catch (Exception ae) {
                AppLogger.logError(ae, "dbMigrationV8 failed");
            }
        }

        if (oldVersion < 9) {
            try {
                db.execSQL("ALTER TABLE t1 ADD COLUMN q TEXT;");
            } catch (Exception ae) {
                AppLogger.logError(ae, "dbMigrationV9 failed");
            }
        }

        // Moves chat data out of the legacy t4 table. It creates the new chat tables, seeds each
        // chat's summary from its newest t1 row, and then drops t4 and t3.
        if (oldVersion < 10) {
            chatTable.createTables(db);

            String chatsSynbol = "select * from t4 ORDER BY ord ASC";
            final Cursor pc = db.rawQuery(chatsSynbol, null);
            try {
                if (pc.moveToFirst()) {
                    do {
                        String id = pc.getString(0);

                        // Every chat in t4 gets one summary entry from findLastMessage, which may
                        // be null when the chat has no qualifying rows.
                        Token tok = ActivityLauncher.pollIdFromString(id);
                        ActivityLauncher.applyContactEvent(this,
                                db, tok, findLastMessage(db, tok));

                        // For every system-token user in the roster filter fetched with key 106, a
                        // further summary entry is applied from the newest row of the chat whose n
                        // column equals that user.
                        Tagged theme = ActivityLauncher.getPollTheme((byte) 106);
                        RosterFilter uts = (RosterFilter) theme;
                        for (Token user : uts.getUsers()) {
                            if (ProtocolConstants.isSystemToken(user)) {
                                ActivityLauncher.applyContactEvent(this, db, tok,
                                        findLastMessageBetween(db, tok, user));
                            }
                        }
                    } while (pc.moveToNext());
                }
            } finally {
                pc.close();
            }

            // Dropped only after the whole cursor has been processed and closed, because the loop
            // reads from t4.
            db.execSQL("DROP TABLE IF EXISTS t4");
            db.execSQL("DROP TABLE IF EXISTS t3");
        }
    }

    /**
     * Groups existing attachment rows per chat into two maps. Rows with e of 36 go under key 36,
     * and rows with e of 35 under key 35. Rows whose file is missing on disk are skipped.
     */
    public synchronized Map<Byte, Map<Token, List<SerializableItem>>> loadMessagesByType() {
        SyncService.updateUiThreadFlag();
        final Map<Token, List<SerializableItem>> byCall = new HashMap<Token, List<SerializableItem>>();
        final Map<Token, List<SerializableItem>> byWave = new HashMap<Token, List<SerializableItem>>();

        final SQLiteDatabase db = getReadableDatabase();
        try {
            final Cursor c = db.rawQuery(notificationQuery, null);
            if (c.moveToFirst()) {
                do {
                    final FileMessage msg = readRow(c);
                    // readRow resolves the file from the payload blob. A row whose attachment was
                    // already removed from storage is silently left out.
                    if (msg.file.exists()) {
                        final byte type = msg.status;
                        final Token chatId = msg.chatJid;
                        if (type == 36) {
                            List<SerializableItem> list = byWave.get(chatId);
                            if (list == null) {
                                list = new LinkedList<SerializableItem>();
                                byWave.put(chatId, list);
                            }
                            list.add(msg);
                        } else if (type == 35) {
                            List<SerializableItem> list = byCall.get(chatId);
                            if (list == null) {
                                list = new LinkedList<SerializableItem>();
                                byCall.put(chatId, list);
                            }
                            list.add(msg);
                        }
                    }
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }

        // Both keys are always present, even when their inner map is empty, so callers can call
        // get(36) or get(35) without a null check.
        final Map<Byte, Map<Token, List<SerializableItem>>> map =
                new HashMap<Byte, Map<Token, List<SerializableItem>>>(2);
        map.put((byte) 36, byWave);
        map.put((byte) 35, byCall);
        return map;
    }

    /**
     * Returns a fully decoded message for the first row matched by latestByChatQuery, or null when
     * the chat has none.
     */
    public synchronized ComparablePlayable loadLatestMessage(Token chat) {
        final SQLiteDatabase db = getReadableDatabase();
        try {
            final Cursor c = db.rawQuery(latestByChatQuery,
                    new String[]{String.valueOf(chat)});

            if (c.moveToFirst()) {
                final ChatMessage msg = readMessage(c, true);
                return msg;
            } else {
                c.close();
            }
        } finally {
            db.close();
        }
        return null;
    }

    /**
     * Messages are decoded without payload or thumbnail, in whatever order SQLite returns the rows
     * for the j filter. The token's string form is bound against column j.
     */
    public synchronized List<ComparablePlayable> loadChatMessages(Token chatId) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = getReadableDatabase();

        final List<ComparablePlayable> result = new LinkedList<ComparablePlayable>();
        try {
            final Cursor c = db.rawQuery(byChatQuery,
                    new String[]{String.valueOf(chatId)});
            if (c.moveToFirst()) {
                do {
                    final ChatMessage msg = readMessage(c, false);
                    result.add(msg);
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }

        return result;
    }

    /**
     * Fully decoded rows with e of 31, newest first. An empty list is returned when none exist.
     */
    public synchronized List<ChatMessage> loadAwaitingMessages() {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = getReadableDatabase();

        final List<ChatMessage> result = new LinkedList<ChatMessage>();
        try {
            final Cursor c = db.rawQuery(awaitingQuery,
                    null);
            if (c.moveToFirst()) {
                do {
                    final ChatMessage msg = readMessage(c, true);
                    result.add(msg);
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }

        return result;
    }

    /**
     * Lightweight reader used for media lists. It decodes only row id, chat, sender, the e and h
     * bytes, timestamp and the attachment file. Columns 2, 3, 6 and 9 are read but discarded.
     */
    public final FileMessage readRow(Cursor c) {
        FileMessage attsg = new FileMessage();
        attsg.rowId = c.getLong(0);
        ContactId.of(c.getString(2));
        c.getLong(3); // msg id

        attsg.chatJid = ActivityLauncher.pollIdFromString(c.getString(1));
        attsg.senderJid = ActivityLauncher.pollIdFromString(c.getString(4));
        // FileMessage.status comes from column e and FileMessage.type from column h, the reverse
        // of the naming used by readMessage for ChatMessage.
        attsg.status = (byte) c.getShort(5);
        c.getShort(6);
        attsg.timestamp = c.getLong(7);
        attsg.type = (byte) c.getShort(8);
        c.getShort(9); // attachment status

        final byte[] field = c.getBlob(11);
        final ByteReader storeBuffer = ActivityLauncher
                .readBuffer(field);
        // The first byte of the payload blob is skipped. The string that follows names the
        // attachment, and the cache resolves it together with the e byte and direction to a File.
        storeBuffer.readByte();
        final String content = storeBuffer.readString();
        attsg.file = SyncService.INSTANCE.attachmentCache.resolveTypedFile(attsg.status,
                Boolean.valueOf(attsg.isOutgoing()), content);
        return attsg;
    }

    /**
     * Moves one message's h column forward. The update only touches the row whose message id and
     * contact match and whose current h is below the new value. For example, h of 4 with status 5
     * updates the row, but a repeated 5 finds nothing and notifies no one.
     */
    public synchronized void updateStatus(ContactId from, long messageId,
                                          byte status, TimedKeySet ts) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            final String filter = "c = ? and b = ? and h < ?";
            final String[] args = new String[]{
                    String.valueOf(messageId),
                    ContactId.valueOrNull(from),
                    String.valueOf(status),
            };

            final ContentValues values = new ContentValues();
            values.put("h", status);
            // SQLite applies the column's integer affinity to the bound text, so "h < '5'"
            // compares numerically.
            int count = db.update("t1", values, filter, args);
            if (count > 0) {
                Cursor c = db.rawQuery(rowByIdAndChatQuery,
                        new String[]{String.valueOf(messageId), ContactId.valueOrNull(from)});
                try {
                    if (c.moveToFirst()) {
                        final Token keyToNotify = ActivityLauncher.pollIdFromString(c.getString(1));
                        final ChatMessage message = readMessage(c, true);
                        // A row with e of 56 reaching status 5 is removed outright instead of
                        // being updated. For a non-system chat, the chat summary is then
                        // recomputed from the new newest row.
                        if (message.group == 56
                                && status == 5) {
                            db.delete("t1", _ID + " = ?",
                                    new String[]{
                                            String.valueOf(message.rowId),
                                    });
                            if (isExternalChat(keyToNotify)) {
                                deleteMessagesForChat(db, keyToNotify);
                            }
                        } else {
                            // Every other row is reported to the in-memory message store and added
                            // to ts under its chat, so the caller learns which row ids changed.
                            SyncService.INSTANCE.messages.setMessageFlags(keyToNotify, message.rowId, true, status);
                            ts.put(keyToNotify, message.rowId);
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } finally {
            db.close();
        }
    }

    /**
     * Passes null as the first argument to MessageTable.deleteRecord; only the chat table is
     * touched, and t1 rows are left in place.
     */
    public synchronized void clearChat(Token id) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            chatTable.deleteRecord(db, null, id);
        } finally {
            db.close();
        }
    }

    /**
     * Removes every t1 row of the chat. Before deleting, it collects the rows with a non-null j so
     * their attachments can be released.
     */
    public synchronized void deleteMessagesForChat(Token id) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();

        List<ComparablePlayable> messages = null;
        try {
            // Collection must happen before the delete, because afterwards the rows can no longer
            // be read.
            messages = deleteChatMessagesQuery(db, id, null);
            db.delete("t1", chatIdFilter,
                    new String[]{String.valueOf(id)});

            // After the delete, a message whose attachment key has no remaining rows anywhere is
            // marked attachReleased. Keys still used by other chats keep their files.
            for (ComparablePlayable item : messages) {
                final ChatMessage message = (ChatMessage) item;

                final int total = countMessages(db, message.contentKey);
                if (total == 0) {
                    message.attachReleased = true;
                }
            }
        } finally {
            db.close();
        }

        // Runs after the handle is closed, so these calls never hold the database open. Both
        // receive every collected message, released or not.
        SyncService.INSTANCE.dbPollCentral.process(messages);
        SyncService.INSTANCE.attachmentCache.deleteMediaFiles(messages);
    }

    /**
     * Despite its name, this overload deletes nothing. It recomputes the chat table's stored last
     * message from t1, writing -1 and null when the chat has no qualifying row left.
     */
    public final void deleteMessagesForChat(SQLiteDatabase db, Token id) {
        final ChatMessage last = findLastMessage(db, id);
        if (last == null) {
            chatTable.updateMessage(db, id, -1L, null);
        } else {
            chatTable.updateMessage(db, id, last.rowId, last);
        }
    }

    /**
     * Moves a chat's rows with h of 12, 13 or 14 up to 15 when incoming, or rows with h of 12 or
     * 13 up to 14 otherwise. It returns the affected row ids, or null when nothing matched.
     */
    public synchronized LongSet markIdsByState(Token chatId, boolean incoming) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            final ContentValues values = new ContentValues();

            // Bind order must match the placeholders: chat token, upper bound (15 or 14), lower
            // bound 10, and the excluded 11. Because h > 10 and h != 11 both apply, the effective
            // lower bound is 12.
            final String[] args = new String[]{
                    String.valueOf(chatId),
                    String.valueOf(incoming ? 15 : 14),
                    String.valueOf(10),
                    String.valueOf(11),
            };

            values.put("h", incoming ? (byte) 15 : (byte) 14);

            final StringBuilder sb = new StringBuilder();
            sb.append("select _id from ");
            sb.append("t1");
            sb.append(" where ");
            sb.append(chatIdFilter);
            sb.append(" and ");
            sb.append("h");
            sb.append(" < ? and ");
            sb.append("h");
            sb.append(" > ? and ");
            sb.append("h");
            sb.append(" != ?");

            // The ids are read first because after the update the rows no longer satisfy "h <" the
            // new value.
            final Cursor c = db.rawQuery(sb.toString(), args);
            LongSet set = null;
            if (c.moveToFirst()) {
                do {
                    final long rowId = c.getLong(0);

                    if (set == null) {
                        set = new LongSet();
                    }

                    set.add(rowId);
                } while (c.moveToNext());
            }
            c.close();

            // The update repeats the same filter and arguments as the select, so it changes
            // exactly the rows that were collected, apart from writes that occur in between.
            if (set != null) {
                db.update("t1", values,
                        chatIdFilter + " and h < ? and h > ? and h != ?", args);
            }

            return set;
        } finally {
            db.close();
        }
    }

    /**
     * Rewrites every column of row rowId from the message, including c from item.size. item must
     * be a ChatMessage with a non-null payload, and any thumbnail must be a MediaRecord.
     */
    public final void updateMessage(SQLiteDatabase db, Token polledId, long rowId, ComparablePlayable item) {
        final byte label = ((ChatMessage) item).type;

        final ContentValues cv = new ContentValues();
        ActivityLauncher.putJid(cv, "a", polledId);
        cv.put("b", ContactId.valueOrNull(((ChatMessage) item).content));
        cv.put("c", ((ChatMessage) item).size);
        ActivityLauncher.putJid(cv, "d", ((ChatMessage) item).senderJid);

        cv.put("e", ((ChatMessage) item).group);
        cv.put("f", ((ChatMessage) item).flags);
        cv.put("g", ((ChatMessage) item).timestamp);

        cv.put("h", label);
        cv.put("i", ((ChatMessage) item).state);

        cv.put("j", ((ChatMessage) item).contentKey);

        cv.put("k", ((ChatMessage) item).payload.getBytes());
        final MediaTag mediaTag = ((ChatMessage) item).thumbnail;
        cv.put("l", mediaTag == null ? null : ((MediaRecord) mediaTag).toBytes());
        // Column m is written only when quoteJid is set. On an update, a message without a quote
        // therefore leaves the stored m unchanged instead of clearing it.
        putAttachmentMeta(item, cv);
        ActivityLauncher.putJid(cv, "n", (((ChatMessage) item).targetJid));

        // Keeps o in step with the chat token. For a token whose string starts with '2', for
        // example, o becomes "2".
        cv.put("o", String.valueOf(polledId.toString().charAt(0)));
        ActivityLauncher.putJid(cv, "p", (((ChatMessage) item).forwardJid));

        final SortedStringSet set = (((ChatMessage) item).extra);
        final String extras = set != null ? set.toText() : null;
        cv.put("q", extras);

        String filter = _ID + "=?";

        db.update("t1", cv, filter, new String[]{
                String.valueOf(rowId),
        });

        // The system chat has no summary record, so only other chats have their MessageTable entry
        // refreshed.
        if (isExternalChat(polledId)) {
            chatTable.updateMessage(db, polledId, rowId, item);
        }
    }

    /**
     * ids and mes are parallel arrays; ids must be at least as long as mes. For each id whose h
     * currently equals messageType, h is set to from and the listener is told the chat and id.
     */
    public synchronized void updateMessagesBatch(Token[] ids, long[] mes, byte messageType, byte from, UpdateCallback listener) {
        SyncService.updateUiThreadFlag();

        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            for (int i = 0; i < mes.length; i++) {
                final long mid = mes[i];

                // The value passed to updateRow is the _id, so mes holds table row ids, not
                // message ids.
                final boolean detected = updateRow(db, mid, messageType, from, null);
                if (detected) {
                    final Token polledId = ids[i];
                    listener.onUpdated(polledId, mid);
                }
            }
        } finally {
            db.close();
        }
    }

    /**
     * Compare-and-set on column i: the row with _id mid changes from messageType to from only if i
     * currently equals messageType. Returns whether a row changed.
     */
    public synchronized boolean updateStatusById(long mid, byte messageType, byte from) {
        SyncService.updateUiThreadFlag();

        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            return updateIField(db, mid, messageType, from);
        } finally {
            db.close();
        }
    }

    /**
     * Replaces column q of one row; null extras store NULL. Returns false when no row has that
     * _id.
     */
    public synchronized boolean updateExtras(long mid, SortedStringSet extras) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            final String filter = _ID + " = ? ";
            final String[] args = new String[]{String.valueOf(mid)};
            final ContentValues values = new ContentValues();
            values.put("q", extras == null ? null : extras.toText());
            return db.update("t1", values, filter, args) > 0;
        } finally {
            db.close();
        }
    }

    /**
     * Finds a message by (message id, contact) through the unique index. Returns a fully decoded
     * message, or null.
     */
    public synchronized ComparablePlayable findMessage(ContactId from, long messageId) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getReadableDatabase();
        try {
            final Cursor c = db.rawQuery(rowByIdAndChatQuery,
                    new String[]{String.valueOf(messageId), ContactId.valueOrNull(from)});
            try {
                if (c.moveToFirst()) {
                    final ChatMessage msg = readMessage(c, true);
                    return msg;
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
     * The system chat is skipped before a handle is opened, so it never gets member records.
     */
    public synchronized void updateChatMember(Token chatId, Token memberId) {
        SyncService.updateUiThreadFlag();
        if (!isExternalChat(chatId)) {
            return;
        }
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            chatTable.insertRecent(db, chatId, memberId);
        } finally {
            db.close();
        }
    }

    /**
     * Returns at most limit rows from chatRecentQuery whose attachment file still exists. The list
     * is reordered to oldest first before returning.
     */
    public final synchronized List<SerializableItem> loadRecentChatMessages(Token id, int limit) {
        SyncService.updateUiThreadFlag();
        final List<SerializableItem> result = new ArrayList<SerializableItem>();
        final SQLiteDatabase db = getReadableDatabase();
        try {
            final Cursor c = db.rawQuery(chatRecentQuery,
                    new String[]{String.valueOf(id), String.valueOf(limit)});
            if (c.moveToFirst()) {
                do {
                    final FileMessage msg = readRow(c);
                    if (msg.file.exists()) {
                        result.add(msg);
                    }
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }
        // newest rows come first from the query
        Collections.reverse(result);
        return result;
    }

    /**
     * Pages through a chat newest first. A beforeRowId of 0 or less starts from the newest row.
     * Otherwise rows with _id up to and including beforeRowId are returned, for example 120, 119
     * and so on, up to 51 of them.
     */
    public synchronized List<ChatMessage> loadChatPage(Token chatId, long beforeRowId) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = getReadableDatabase();

        final List<ChatMessage> result = new LinkedList<ChatMessage>();
        try {
            final Cursor c;
            if (beforeRowId <= 0L) {
                c = db.rawQuery(chatPageQuery, new String[]{String.valueOf(chatId)});
            } else {
                c = db.rawQuery(chatPageBeforeQuery,
                        new String[]{String.valueOf(chatId), String.valueOf(beforeRowId)});
            }
            if (c.moveToFirst()) {
                do {
                    final ChatMessage msg = readMessage(c, true);
                    result.add(msg);
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Returns a list with at most one message, the first match for the key and chat, decoded
     * without payload. The list is empty otherwise.
     */
    public synchronized List<ComparablePlayable> findByAttachKey(Token chatId, String key) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = getReadableDatabase();

        final List<ComparablePlayable> result = new LinkedList<ComparablePlayable>();
        try {
            final Cursor c = db.rawQuery(chatSearchQuery,
                    new String[]{String.valueOf(key), String.valueOf(chatId)});
            if (c.moveToFirst()) {
                result.add(readMessage(c, false));
            }

            c.close();
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * The id taken from t2 becomes the message id: it is stored in column c and item.size, while
     * item.rowId receives t1's own _id. For example, if t2 last issued 41, the message gets c =
     * 42.
     */
    public synchronized void insertMessage(ChatMessage item) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            final Token recordId = item.jid;

            // Each insert into t2 grows that table by one row, and AUTOINCREMENT guarantees the id
            // is never reused, even after t1 rows are deleted.
            final long rowId = db.insert("t2", _ID, emptyValues);
            item.rowId = insertRow(db, recordId, rowId, item);
            item.size = rowId;
        } finally {
            db.close();
        }
    }

    /**
     * Same steps as insertMessage for each element in array order, on a single open handle. Each
     * message receives its own t2 id.
     */
    public synchronized void insertMessages(ChatMessage[] array) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            for (ChatMessage msg : array) {
                final Token recordId = msg.jid;

                final long rowId = db.insert("t2", _ID, emptyValues);
                msg.rowId = insertRow(db, recordId, rowId, msg);
                msg.size = rowId;
            }
        } finally {
            db.close();
        }
    }

    /**
     * Merges messages that already carry a message id in size, grouped by chat key. The
     * synchronized block keeps the existence check and the insert from interleaving with other
     * writers on this instance.
     */
    public void storeMessages(Map<Token, LinkedList<ComparablePlayable>> messages, MessageVisitor visitor) {
        synchronized (this) {
            SyncService.updateUiThreadFlag();
            final SQLiteDatabase db = this.getWritableDatabase();
            try {
                for (Map.Entry<Token, LinkedList<ComparablePlayable>> entry : messages.entrySet()) {
                    final Token key = entry.getKey();
                    for (ComparablePlayable item : entry.getValue()) {
                        final ChatMessage message = (ChatMessage) item;
                        // A message is identified by (size, content), the same pair the unique
                        // index protects.
                        final long messageId = message.size;
                        final Cursor c = db.rawQuery(rowByIdAndChatQuery,
                                new String[]{String.valueOf(messageId), String.valueOf(message.content)});
                        final boolean exists;
                        try {
                            exists = c.moveToFirst();
                        } finally {
                            c.close();
                        }

                        // A message that already exists is rewritten only when it knows its local
                        // rowId. A rowId of 0 or less means the stored row is left untouched, and
                        // the visitor is not called.
                        if (exists) {
                            if (message.rowId > 0L) {
                                updateMessage(db, key, message.rowId, item);
                            }
                            continue;
                        }

                        // New rows reuse the incoming id as column c instead of drawing one from
                        // t2.
                        final long newRowId = insertRow(db, key, messageId, item);
                        message.rowId = newRowId;
                        message.size = messageId;
                        visitor.onInserted(key, message);
                    }
                }
            } finally {
                db.close();
            }
        }
    }

    /**
     * Compare-and-set on column h: the row changes only if its h equals messageType, and then h
     * becomes from. When field is non-null, the payload blob k is replaced as well.
     */
    public final boolean updateRow(SQLiteDatabase db, long mid, byte messageType, byte from, byte[] field) {
        final String filter = _ID + " = ? and h = ?";
        final String[] args = new String[]{
                String.valueOf(mid),
                String.valueOf(messageType),
        };

        final ContentValues values = new ContentValues();
        values.put("h", from);
        if (field != null) {
            values.put("k", field);
        }

        int rows = db.update("t1", values, filter, args);
        return (rows > 0);
    }

    /**
     * Compare-and-set on column i: from is the expected current value and newValue the
     * replacement. Returns true only if a row matched.
     */
    public final boolean updateIField(SQLiteDatabase db, long mid, byte from, byte newValue) {
        final String filter = _ID + " = ? and i = ?";
        final String[] args = new String[]{
                String.valueOf(mid),
                String.valueOf(from),
        };

        final ContentValues values = new ContentValues();
        values.put("i", newValue);

        int rows = db.update("t1", values, filter, args);
        return (rows > 0);
    }

    /**
     * Returns null when no row has this _id. attachContent decides whether the payload and
     * thumbnail blobs are decoded.
     */
    public final ChatMessage queryById(SQLiteDatabase db, long rowId,
                                       boolean attachContent) {
        Cursor query = db.rawQuery(byIdQuery, new String[]{String.valueOf(rowId)});
        try {
            if (query.moveToFirst()) {
                final ChatMessage message = readMessage(query, attachContent);
                return message;
            }
        } finally {
            query.close();
        }

        return null;
    }

    /**
     * Uses lastRowQuery, so rows with e of 56 are never chosen as a chat's last message.
     */
    public ChatMessage findLastMessage(SQLiteDatabase db, Token jid) {
        final Cursor c = db.rawQuery(lastRowQuery,
                new String[]{String.valueOf(jid)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return readMessage(c, true);
        } finally {
            c.close();
        }
    }

    /**
     * Same ordering and exclusion as findLastMessage, narrowed to rows whose n column equals
     * target. The query string is built on every call.
     */
    public ChatMessage findLastMessageBetween(SQLiteDatabase db, Token jid, Token target) {
        String query = TextUtils2.formatUs("select * from %s where %s and %s != %d order by %s desc limit %d",
                "t1", TextUtils2.formatUs("%s = ? and %s = ?", "a", "n"),
                "e", (byte) 56,
                _ID, 1);
        final Cursor c = db.rawQuery(query,
                new String[]{String.valueOf(jid), String.valueOf(target)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return readMessage(c, true);
        } finally {
            c.close();
        }
    }

    /**
     * Maps a full t1 row to a ChatMessage by column position. When loadContent is false, payload
     * and thumbnail stay null, so such a message cannot go back through insertRow or
     * updateMessage, which call payload.getBytes().
     */
    public final ChatMessage readMessage(Cursor c, boolean loadContent) {
        final long rowId = c.getLong(0);

        final Token chatId = ActivityLauncher.pollIdFromString(c.getString(1));
        final ContactId contactId = ContactId.of(c.getString(2));
        final long id = c.getLong(3);
        final Token contact = ActivityLauncher.pollIdFromString(c.getString(4));
        // Columns n (14) and p (16) and column e are passed to the constructor; the constructor
        // decides which fields they fill.
        final Token pid = ActivityLauncher.pollIdFromString(c.getString(14));
        final byte type = (byte) c.getShort(5);
        final byte opCode = (byte) c.getShort(6);
        final long time = c.getLong(7);
        final byte status = (byte) c.getShort(8);
        final byte attachState = (byte) c.getShort(9);
        final String key = c.getString(10);
        final byte[] payload = loadContent ? c.getBlob(11) : null;
        final byte[] meta = loadContent ? c.getBlob(12) : null;
        final Token chatIdEx = readChatId(c);
        final Token artId = ActivityLauncher.pollIdFromString(c.getString(16));
        final SortedStringSet extras = new SortedStringSet(c.getString(17));

        ChatMessage chatMessage = new ChatMessage(type, pid, artId);
        chatMessage.rowId = rowId;
        chatMessage.jid = chatId;
        chatMessage.senderJid = contact;
        chatMessage.content = contactId;
        chatMessage.size = id;
        chatMessage.flags = opCode;
        chatMessage.timestamp = time;
        // Column h round-trips through ChatMessage.type, and column i through state, matching
        // insertRow.
        chatMessage.type = status;
        chatMessage.state = attachState;
        chatMessage.contentKey = key;
        // The payload is rebuilt from column e, the raw blob, the chat token and the sender.
        chatMessage.payload = loadContent ? ChatMessage.createPayload(type, payload,
                chatId, contact) : null;
        chatMessage.thumbnail = loadContent && meta != null ? new MediaRecord(meta) : null;
        chatMessage.quoteJid = chatIdEx;
        chatMessage.extra = extras;
        return chatMessage;
    }

    /**
     * Column m holds an encoded ByteStringMap. Entry 1 is the quoted token's text, written by
     * putAttachmentMeta; a missing entry or parse failure yields null.
     */
    public final Token readChatId(Cursor c) {
        return Token.parseTokenOrNull(new ByteStringMap(c.getString(13)).getValueFor((byte) 1));
    }

    /**
     * Writes a new t1 row and returns its _id. rowId here is the message id stored in column c,
     * not a table row id. Because of the unique (c, b) index, a duplicate pair makes
     * SQLiteDatabase.insert return -1.
     */
    public final long insertRow(SQLiteDatabase db, Token id, long rowId, ComparablePlayable item) {
        final byte item1 = ((ChatMessage) item).type;

        final ContentValues cv = new ContentValues();
        ActivityLauncher.putJid(cv, "a", id);
        cv.put("b", ContactId.valueOrNull(((ChatMessage) item).content));
        cv.put("c", rowId);
        ActivityLauncher.putJid(cv, "d", ((ChatMessage) item).senderJid);

        cv.put("e", ((ChatMessage) item).group);
        cv.put("f", ((ChatMessage) item).flags);
        cv.put("g", ((ChatMessage) item).timestamp);

        cv.put("h", item1);
        cv.put("i", ((ChatMessage) item).state);

        cv.put("j", ((ChatMessage) item).contentKey);

        cv.put("k", ((ChatMessage) item).payload.getBytes());
        final MediaTag mediaTag = ((ChatMessage) item).thumbnail;
        cv.put("l", mediaTag == null ? null : ((MediaRecord) mediaTag).toBytes());
        putAttachmentMeta(item, cv);
        ActivityLauncher.putJid(cv, "n", (((ChatMessage) item).targetJid));
        // Uses the first character of the chat token's string, which also requires id to be
        // non-null.
        cv.put("o", String.valueOf(id.toString().charAt(0)));
        ActivityLauncher.putJid(cv, "p", (((ChatMessage) item).forwardJid));
        final SortedStringSet set = (((ChatMessage) item).extra);
        final String extras = set == null ? null : set.toText();
        cv.put("q", extras);

        // The null column hack is null because cv always has columns.
        long newRowId = db.insert("t1", null, cv);

        if (isExternalChat(id)) {
            chatTable.saveMessage(db, id, newRowId, item);
        }

        return newRowId;
    }

    /**
     * Encodes the quoted message's token under key 1 of a ByteStringMap, the format readChatId
     * expects. Nothing is added when quoteJid is null.
     */
    public final void putAttachmentMeta(ComparablePlayable item, ContentValues cv) {
        if ((((ChatMessage) item).quoteJid) != null) {
            ByteStringMap map = new ByteStringMap();
            map.putValue((byte) 1, (((ChatMessage) item).quoteJid).toString());

            cv.put("m", map.encode());
        }
    }

    /**
     * Locking wrapper around the handle-taking updateMessage; the row and the chat summary are
     * updated on the same handle.
     */
    public synchronized void updateMessage(Token polledId, long rowId, ComparablePlayable item) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = getWritableDatabase();
        try {
            updateMessage(db, polledId, rowId, item);
        } finally {
            db.close();
        }
    }

    /**
     * True for every token except ProtocolConstants.SYSTEM_ID. That gate decides whether t1 writes
     * are mirrored into chatTable.
     */
    public final boolean isExternalChat(Token polledId) {
        return !Token.equalsNullSafe(polledId, ProtocolConstants.SYSTEM_ID);
    }

    /**
     * Runs a query that takes no arguments and buckets fully decoded messages by column a. The
     * LinkedHashMap keeps chats in the order of their first row.
     */
    public final Map<Token, LinkedList<ComparablePlayable>> loadMessagesGrouped(String query) {
        final SQLiteDatabase db = this.getReadableDatabase();
        final LinkedHashMap<Token, LinkedList<ComparablePlayable>> result =
                new LinkedHashMap<Token, LinkedList<ComparablePlayable>>();
        try {
            final Cursor c = db.rawQuery(query,
                    new String[]{});
            if (c.moveToFirst()) {
                do {
                    final Token chatId = ActivityLauncher.pollIdFromString(c.getString(1));

                    final ChatMessage msg = readMessage(c, true);

                    // With the ascending _id queries used here, each chat's list is ordered oldest
                    // first.
                    LinkedList<ComparablePlayable> chatMessages = result.get(chatId);
                    if (chatMessages == null) {
                        chatMessages = new LinkedList<ComparablePlayable>();
                        result.put(chatId, chatMessages);
                    }
                    chatMessages.add(msg);
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Reads, but does not delete, the chat's rows that have a non-null j. A null dateLimit means
     * all such rows; otherwise only those with g at or below it. Messages are decoded without
     * payloads.
     */
    public final List<ComparablePlayable> deleteChatMessagesQuery(SQLiteDatabase db, Token id, Long dateLimit) {
        SyncService.updateUiThreadFlag();
        final List<ComparablePlayable> oldmes = new LinkedList<ComparablePlayable>();
        final Cursor c;
        if (dateLimit == null) {
            c = db.rawQuery(chatAllQuery, new String[]{String.valueOf(id)});
        } else {
            c = db.rawQuery(chatBeforeDateQuery, new String[]{String.valueOf(id), String.valueOf(dateLimit)});
        }
        if (c.moveToFirst()) {
            do {
                final ChatMessage message = readMessage(c, false);
                oldmes.add(message);
            } while (c.moveToNext());
        }
        c.close();
        return oldmes;
    }

    /**
     * Returns how many rows still carry the attachment key, or 0 if the count row is missing. A
     * null key is bound as the text "null".
     */
    public final int countMessages(SQLiteDatabase db, String key) {
        final String[] args = new String[]{
                String.valueOf(key),
        };
        Cursor cursor = db.rawQuery(countQuery, args);
        try {
            if (cursor.moveToFirst()) {
                final int count = cursor.getInt(0);
                return count;
            }
        } finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Switches column i to 21 for true or 20 for false, but only from 18 or 19. For example, a row
     * at 19 with state true fails the first compare-and-set and then moves from 19 to 21.
     */
    public synchronized boolean setFlagState(long id, boolean state) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            final byte status = state ? (byte) 21 : (byte) 20;

            boolean changed = updateIField(db, id, (byte) 18,
                    status);
            if (!changed) {
                changed = updateIField(db, id, (byte) 19,
                        state ? (byte) 21 : (byte) 20);
            }

            return changed;
        } finally {
            db.close();
        }
    }

    /**
     * Fills the given cache from the chat table for one chat on a writable handle.
     */
    public synchronized void updateRecent(Token jidPolled, RecentCache cache) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            chatTable.loadRecents(db, jidPolled, cache);
        } finally {
            db.close();
        }
    }

    /**
     * Builds one send batch for a contact. It returns null for a null contact or when no unsent
     * rows lie above the watermark in the AtomicLong. String.valueOf on the AtomicLong binds its
     * current value.
     */
    public synchronized EventBuffer loadBatch(String ownerId,
                                              ContactId jidPublic, AtomicLong _sendClientMessageMaxIdFromDb) {
        SyncService.updateUiThreadFlag();
        EventBuffer context = null;
        if (jidPublic == null) {
            return null;
        }

        final SQLiteDatabase db = getReadableDatabase();
        try {
            final Cursor c = db.rawQuery(unsentByChatQuery,
                    new String[]{
                            ContactId.valueOrNull(jidPublic),
                            String.valueOf(_sendClientMessageMaxIdFromDb),
                    });
            if (c.moveToFirst()) {
                do {
                    final long rowId = c.getLong(0);

                    final Token chatId = ActivityLauncher.pollIdFromString(c.getString(1));
                    final long id = c.getLong(3);
                    final byte type = (byte) c.getInt(5);
                    final byte opCode = (byte) c.getInt(6);
                    final String key = c.getString(10);
                    final Token enterpriseId = ActivityLauncher.pollIdFromString(c.getString(14));
                    final Token evraLioId = ActivityLauncher.pollIdFromString(c.getString(16));
                    final byte[] payload = c.getBlob(11);
                    final byte[] meta = c.getBlob(12);
                    final Token idMessage = readChatId(c);
                    final byte state = (byte) c.getInt(8);

                    if (context == null) {
                        context = new EventBuffer(ownerId);
                    }

                    // Rows with h of 4 are turned into outgoing payloads. All others, which by the
                    // query have h of 1, are recorded as events keyed by type, attachment key,
                    // chat and row id.
                    if (state == 4) {
                        final ProtocolMarker message = SyncChatClient.buildSendPayload(chatId, id, type, opCode,
                                payload, meta, enterpriseId, idMessage, evraLioId);
                        // A row the rate limiter has already seen is left out of items, but it
                        // still advances the watermark below.
                        if (!EventBuffer.rateLimiter.isReplay(rowId)) {
                            if (context.items == null) {
                                context.items = new LinkedList<ProtocolMarker>();
                            }
                            context.items.add(message);
                        }
                    } else {
                        context.addEvent(type, key, chatId, rowId);
                    }

                    // The watermark moves to every row read, so the next call starts after the
                    // last row of this batch of up to 100.
                    _sendClientMessageMaxIdFromDb.set(rowId);
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }
        return context;
    }

    /**
     * Scans rows above the watermark, excluding chat jid, and packs a status packet for each row
     * of a group or channel chat. It returns null when no such row was found.
     */
    public synchronized StatusTracker loadQueueBatch(String ownerId,
                                                     Token jid, AtomicLong _sendMessageMaxIdFromDb) {
        SyncService.updateUiThreadFlag();
        StatusTracker manager = null;

        final SQLiteDatabase db = getReadableDatabase();
        try {
            final Cursor c = db.rawQuery(unsentQuery,
                    new String[]{
                            String.valueOf(jid),
                            String.valueOf(_sendMessageMaxIdFromDb),
                    });
            if (c.moveToFirst()) {
                do {
                    final long rowId = c.getLong(0);

                    final Token polledId = ActivityLauncher.pollIdFromString(c.getString(1));
                    final Token contact = ActivityLauncher.pollIdFromString(c.getString(4));

                    final ContactId jidPublic = ContactId.of(c.getString(2));
                    final long id = c.getLong(3);
                    final byte type = (byte) c.getInt(8);
                    // Updated before the chat-kind check, so rows from other chats are passed over
                    // and not revisited by later calls with the same AtomicLong.
                    _sendMessageMaxIdFromDb.set(rowId);

                    // Packet layout is chat token, contact id, message id, the h byte, then sender
                    // token. Readers of the packet must use that order.
                    if (ProtocolConstants.isGroupToken(polledId) || ProtocolConstants.isChannelToken(polledId)) {
                        PacketBuilder b = new PacketBuilder();
                        b.appendId(polledId);
                        b.appendContact(jidPublic);
                        b.appendLong(id);
                        b.appendByte(type);
                        b.appendId(contact);

                        if (manager == null) {
                            manager = new StatusTracker(ownerId);
                        }

                        manager.recordStatus(rowId, type, b);
                    }
                } while (c.moveToNext());
            }

            c.close();
        } finally {
            db.close();
        }
        return manager;
    }

    /**
     * Drops the chat tables, t1 and t2, and rebuilds them with onCreate on the same handle. The t2
     * id sequence starts over, so message ids issued afterwards can repeat earlier ones.
     */
    public synchronized void recreateTables() {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            chatTable.dropTables(db);
            db.execSQL("DROP TABLE IF EXISTS t1");
            db.execSQL("DROP TABLE IF EXISTS t2");

            onCreate(db);
        } finally {
            db.close();
        }
    }

    /**
     * Delegates to MessageTable.deleteRecord with both tokens; t1 is not touched.
     */
    public synchronized void renameChat(Token pj, Token newNick) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();
        try {
            chatTable.deleteRecord(db, pj, newNick);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes the listed row ids one at a time. Ids with no row are skipped, and every message
     * that was found is returned, decoded without payload.
     */
    public synchronized List<ComparablePlayable> deleteMessages(Token id, long[] rowIds, boolean updateIntegrationCache) {
        SyncService.updateUiThreadFlag();
        final List<ComparablePlayable> messages = new ArrayList<ComparablePlayable>();
        final List<ComparablePlayable> deletedMes = new LinkedList<ComparablePlayable>();

        final SQLiteDatabase db = getWritableDatabase();
        try {
            for (long messageId : rowIds) {
                final ChatMessage message = queryById(db, messageId, false);
                if (message != null) {
                    messages.add((ComparablePlayable) message);

                    db.delete("t1", _ID + " = ?",
                            new String[]{String.valueOf(messageId)});

                    final String chatId = message.contentKey;
                    // Only messages whose attachment key is now used by no remaining row are
                    // marked released and passed on for media cleanup.
                    if (chatId != null && countMessages(db, chatId) == 0) {
                        message.attachReleased = true;
                        deletedMes.add((ComparablePlayable) message);
                    }
                }
            }
        } finally {
            // Runs in finally, so the chat summary is recomputed even if a delete throws part way.
            deleteMessagesForChat(db, id);
            db.close();
        }

        // The poll processor is optional, but released media files are deleted in every case.
        if (updateIntegrationCache) {
            SyncService.INSTANCE.dbPollCentral.process(deletedMes);
        }
        SyncService.INSTANCE.attachmentCache.deleteMediaFiles(deletedMes);

        return messages;
    }

    /**
     * A null timestamp removes the whole chat. Otherwise only rows with g at or below the
     * timestamp are removed, for example every message up to a given time while newer ones stay.
     */
    public synchronized void deleteChatMessages(Token id, Long timestamp) {
        SyncService.updateUiThreadFlag();
        final SQLiteDatabase db = this.getWritableDatabase();

        List<ComparablePlayable> messages = null;
        try {
            messages = deleteChatMessagesQuery(db, id, timestamp);

            // The delete filter uses the same bounds as the collecting query, but the collected
            // list contains only rows with a non-null j.
            if (timestamp != null) {
                final String where = chatIdFilter + " AND g <= ?";
                db.delete("t1", where, new String[]{String.valueOf(id), String.valueOf(timestamp)});
            } else {
                db.delete("t1", "a = ? ",
                        new String[]{String.valueOf(id)});
            }

            for (ComparablePlayable item : messages) {
                final ChatMessage message = (ChatMessage) item;

                final int total = countMessages(db, message.contentKey);
                if (total == 0) {
                    message.attachReleased = true;
                }
            }
        } finally {
            // Recomputes the chat summary from whatever rows remain, even if the delete threw.
            deleteMessagesForChat(db, id);
            db.close();
        }

        SyncService.INSTANCE.dbPollCentral.process(messages);
        SyncService.INSTANCE.attachmentCache.deleteMediaFiles(messages);
    }

    /**
     * Appends a text dump of every t1 row, with type and state bytes shown as name plus number,
     * followed by the chat table's recent records.
     */
    public synchronized void exportMessages(TextBuilder sb) {
        sb.appendEscaped("DbMessages");
        final SQLiteDatabase db = getReadableDatabase();

        final List<Object[]> items = new LinkedList<Object[]>();
        items.add(new Object[]{"RowId", "ContactId", "DeviceId", "MessageId", "OtherContactId", "Type", "Meta",
                "Date", "State", "AttachState", "AttachKey", "Message", "QuoteMessage", "ToSpecificId",
                "EnterpriseId", "ChatIdType", "EvraLioId", "ForwardSet"});

        // A row of empty cells placed under the header row.
        items.add(new Object[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});

        // Both arrays follow the 18 header columns: one width per column and one separator between
        // each pair.
        final int[] widths = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
        final String[] separators = {" | ", " | ", " | ", " | ", " | ", " | ", " | ", " | ", " | ", " | ", " | ",
                " | ", " | ", " | ", " | ", " | ", " | "};
        try {

            final Cursor cursor = db.rawQuery("select * from t1", null);
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    Token id3 = ActivityLauncher.pollIdFromString(cursor.getString(1));
                    ContactId id4 = ContactId.of(cursor.getString(2));
                    long id5 = cursor.getLong(3);
                    Token id7 = ActivityLauncher.pollIdFromString(cursor.getString(4));

                    byte type = (byte) cursor.getShort(5);
                    byte meta = (byte) cursor.getShort(6);
                    long date = cursor.getLong(7);
                    byte state = (byte) cursor.getShort(8);
                    byte attachState = (byte) cursor.getShort(9);
                    String key = cursor.getString(10);
                    byte[] payload = cursor.getBlob(11);
                    byte[] extraMeta = cursor.getBlob(12);
                    Token enterpriseId = ActivityLauncher.pollIdFromString(cursor.getString(14));
                    String chatIdType = cursor.getString(15);
                    Token conferenceId = ActivityLauncher.pollIdFromString(cursor.getString(16));
                    String forwardSet = cursor.getString(17);
                    Object[] values = {
                            id,
                            id3,
                            id4,
                            id5,
                            id7,
                            ProtocolConstants.messageTypeName(type) + "~" + (int)type,
                            ProtocolConstants.defaultName(meta) + " ~ " + (int)meta,
                            DateUtils2.MONTH_DAY_TIME_FORMAT.format(new Date(date)),
                            ProtocolConstants.attachStateName(state) + " ~ " + (int)state, ProtocolConstants.attachStateName(attachState) + " ~ " + (int)attachState, key,
                            ProtocolConstants.describePayload(type, payload),
                            ProtocolConstants.describeBytes(extraMeta),
                            readChatId(cursor),
                            enterpriseId,
                            chatIdType,
                            conferenceId,
                            forwardSet,
                    };
                    items.add(values);
                } while (cursor.moveToNext());
            }

            cursor.close();

            // formatTable takes an array, so the list is copied in order, header first.
            final Object[][] result = new Object[items.size()][];
            int i = 0;
            for (Object[] item : items) {
                result[i++] = item;
            }

            String table = TextUtils2.formatTable(result, widths, separators);
            sb.builder.append(table);

            // Written after the table text, using the same open handle.
            chatTable.dumpRecents(db, sb);
        } finally {
            db.close();
        }
    }

    /**
     * Called by updateMessagesBatch once for each row whose h compare-and-set succeeded.
     */
    public interface UpdateCallback {
        void onUpdated(Token chatId, long rowId);
    }
}
