/*
 * Keeps a recent-chats list in SQLite and mirrors each change into an optional RecentCache. Table
 * r2 only serves as a sequence: insertRowId inserts an empty row and uses its autoincrement id as
 * an order value, except that channel tokens get Long.MAX_VALUE. Table r1 holds one row per pair
 * of tokens in a and b, with the order value in c, a device id in d and a message row id in e.
 * Writes update that pair and insert when nothing matched, and the cache only receives changes
 * once loadRecents has set it.
 */
package app.chat.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.roster.RosterFilter;
import app.media.ComparablePlayable;
import app.recent.cache.RecentCache;
import app.recent.cache.RecentChatEntry;
import app.sync2.SyncService;
import app.util.StringUtils;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.TextBuilder;
import app.util.TextUtils2;
import contact.ContactId;
import contact.ProtocolConstants;

import java.util.LinkedList;
import java.util.List;

public class MessageTable {

    public volatile RecentCache listener;
    /**
     * Passed with the "_id" null column hack so insertRowId can add a row to r2, since SQLite
     * rejects an insert that names no column.
     */
    public static final ContentValues emptyValues = new ContentValues(0);

    public void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE r2 (_id INTEGER PRIMARY KEY AUTOINCREMENT not null);");
        StringBuilder buf = new StringBuilder();
        buf.append("CREATE TABLE r1 (a");
        buf.append(" Text ");buf.append(" not null,");
        StringUtils.appendColumn(buf, "b", " Text ", ",", "c");
        StringUtils.appendColumn(buf, " INTEGER not null,", "d", " TEXT,", "e");
        StringUtils.appendColumn(buf, " INTEGER,PRIMARY KEY(", "a", ", ", "b");
        buf.append("));");
        // loadRecents and dumpRecents read r1 by column position 0 to 4, assuming a, b, c, d, e in
        // that order, so that order and those readers must change together.
        db.execSQL(buf.toString());
        db.execSQL("CREATE INDEX r1_a_index on r1(a)");
        db.execSQL("CREATE INDEX r1_b_index on r1(b)");
        db.execSQL("CREATE INDEX r1_e_index on r1(e)");
    }

    public void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS r1");
        db.execSQL("DROP TABLE IF EXISTS r2");
    }

    public void updateMessage(SQLiteDatabase db, Token jid, long rowId, ComparablePlayable m) {

        // A rowId of -1 sets e to -1 on every r1 row whose a is the chat. It also replaces any
        // cached entry with one that keeps the device id and order but holds -1 as its message row
        // id.
        if (rowId == -1) {
            ContentValues values = new ContentValues();
            values.put("a", String.valueOf(jid));
            values.put("e", -1L);
            db.update("r1", values, "a = ? ", new String[] { String.valueOf(jid) });
            if (listener != null) {
                // The volatile field is read once into a local, so the null check and the use see
                // the same cache.
                RecentCache ref = listener;
                RecentChatEntry list = ref.entriesByChat.get(jid);
                if (list != null) {
                    RecentChatEntry obj = new RecentChatEntry(jid, list.deviceId, null, list.getOrderSeq(), -1L);
                    ref.entriesByChat.put(jid, obj);
                }
            }
            return;
        }

        ChatMessage msg = m != null ? (ChatMessage) m : null;
        String deviceId = msg == null ? null : ContactId.valueOrNull(msg.content);
        Token target = msg == null ? null : msg.targetJid;

        // Reuses the cached order value instead of drawing a new one from r2; without a cache it
        // passes -1, which upsertRecord treats as leaving c unchanged.
        long deviceOrderSeq = listener != null ? listener.getSeq(jid, target) : -1;
        upsertRecord(db, jid, target, deviceId, deviceOrderSeq, rowId);
        ensureRecord(db, jid, target, deviceId, rowId);
    }

    public void loadRecents(SQLiteDatabase db, Token user, RecentCache listener) {

        this.listener = listener;
        if (listener == null) {
            return;
        }

        listener.setUser(user);

        List<Token> recentJids = new LinkedList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM r1 WHERE b = ?", new String[] { String.valueOf(user) });
        try {
            if (cursor.moveToFirst()) {
                do {
                    Token recentJid = ActivityLauncher.pollIdFromString(cursor.getString(0));
                    long deviceOrderSeq = cursor.getLong(2);
                    long rowId = cursor.getLong(4);
                    String deviceId = cursor.getString(3);

                    // Channel rows whose token is not among the known contacts are collected and
                    // deleted after the cursor closes, not during the scan.
                    if (ProtocolConstants.isChannelToken(recentJid) && !SyncService.INSTANCE.contacts.contains(recentJid)) {
                        recentJids.add(recentJid);
                        continue;
                    }

                    listener.putEntryFull(recentJid, user, deviceId, deviceOrderSeq, rowId);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        for (Token jid : recentJids) {
            deleteRecord(db, user, jid);
        }
    }

    public void insertRecent(SQLiteDatabase db, Token jid, Token recentJid) {
        long rowId = insertRowId(db, jid);

        ContentValues values = new ContentValues();
        values.put("a", String.valueOf(jid));
        values.put("b", String.valueOf(recentJid));
        values.put("c", rowId);
        // Update-then-insert acts as an upsert; the update matches on both "a" and "b", so only
        // this row of the jid is touched.
        if (db.update("r1", values, "a = ? and b = ?", new String[] { String.valueOf(jid), String.valueOf(recentJid) }) == 0) {
            db.insert("r1", null, values);
        }
        if (listener != null) {
            listener.putEntry(jid, recentJid, rowId);
        }
        ensureRecord(db, jid, recentJid, null, -1L);
    }

    public void saveMessage(SQLiteDatabase db, Token jid, long rowId, ComparablePlayable r) {
        // Unlike updateMessage, this always draws a fresh order value, so c gets an r2 id larger
        // than any taken before; channel chats get Long.MAX_VALUE instead.
        long deviceOrderSeq = insertRowId(db, jid);

        ChatMessage msg = r == null ? null : (ChatMessage) r;
        Token target = r == null ? null : msg.targetJid;
        String deviceId = r == null ? null : ContactId.valueOrNull(msg.content);
        upsertRecord(db, jid, target, deviceId, deviceOrderSeq, rowId);
        ensureRecord(db, jid, target, deviceId, rowId);
    }

    public final long insertRowId(SQLiteDatabase db, Token jid) {
        // SQLiteDatabase.insert returns -1 on failure, and upsertRecord then leaves c unwritten.
        return !ProtocolConstants.isChannelToken(jid) ? db.insert("r2", "_id", emptyValues) : Long.MAX_VALUE;
    }

    /**
     * Adds or refreshes the row of srcRecord with a null b, which String.valueOf stores as the
     * text "null", unless the filter blocks dstRecord. That row gets a new order value from
     * insertRowId each time.
     */
    public final void ensureRecord(SQLiteDatabase db, Token srcRecord, Token dstRecord, String deviceId, long rowId) {
        RosterFilter f = (RosterFilter) ActivityLauncher.getPollTheme((byte) 106);
        if (!f.isBlocked(dstRecord)) {
            upsertRecord(db, srcRecord, null, deviceId, insertRowId(db, srcRecord), rowId);
        }
    }

    /**
     * A rowId of -1 leaves c out of the values and a messageRowId of -1 leaves d and e out, so an
     * update keeps their stored values; the cache still receives the -1 arguments.
     */
    public final void upsertRecord(SQLiteDatabase db, Token jid, Token recentJid, String deviceId, long rowId, long messageRowId) {
        ContentValues values = new ContentValues();
        values.put("a", String.valueOf(jid));
        values.put("b", String.valueOf(recentJid));
        if (rowId != -1) {
            values.put("c", rowId);
        }
        if (messageRowId != -1) {
            values.put("d", deviceId);
            values.put("e", messageRowId);
        }
        if (db.update("r1", values, "a = ? and b = ?", new String[]{String.valueOf(jid), String.valueOf(recentJid)}) == 0) {
            db.insert("r1", null, values);
        }
        if (listener != null) {
            listener.putEntryFull(jid, recentJid, deviceId, rowId, messageRowId);
        }
    }

    public void deleteRecord(SQLiteDatabase db, Token jid, Token recentJid) {
        // With a non-null jid, only the row whose b is jid and whose a is recentJid is deleted;
        // with null, every row whose a is recentJid is deleted.
        if (jid != null) {
            db.delete("r1", "b = ? and a = ? ", new String[] { String.valueOf(jid), String.valueOf(recentJid) });
        } else {
            db.delete("r1", "a = ?", new String[] { String.valueOf(recentJid) });
        }
        if (listener != null) {
            listener.remove(jid, recentJid);
        }
    }

    public void dumpRecents(SQLiteDatabase db, TextBuilder r) {
        r.appendEscaped("DbRecents");
        List<Object[]> cs = new LinkedList<>();
        cs.add(new Object[] { "Order", "ContactId", "EnterpriseId", "FromDeviceId", "MsgRowId" });
        cs.add(new Object[] { "", "", "", "", "" });
        Cursor cursor = db.rawQuery("select * from r1", null);
        if (cursor.moveToFirst()) {
            do {
                long deviceOrderSeq = cursor.getLong(2);
                Token jid = ActivityLauncher.pollIdFromString(cursor.getString(0));
                Token recentJid = ActivityLauncher.pollIdFromString(cursor.getString(1));
                long deviceId = cursor.getLong(3);
                long messageRowId = cursor.getLong(4);
                cs.add(new Object[] { deviceOrderSeq, jid, recentJid, deviceId, messageRowId });
            } while (cursor.moveToNext());
        }
        cursor.close();

        Object[][] ds = new Object[cs.size()][];
        int i = 0;
        for (Object[] cs1 : cs) {
            ds[i++] = cs1;
        }

        String s = TextUtils2.formatTable(ds, new int[] { 0, 1, 1, 1, 1 }, new String[] { " | ", " | ", " | ", " | " });
        r.builder.append(s);
    }


}
