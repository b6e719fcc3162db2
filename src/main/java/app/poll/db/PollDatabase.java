/*
 * Stores each poll as one SQLite row keyed by its creator id, with the serialized poll in Data and
 * the parts that change later in their own columns. A PollState is rebuilt by deserializing Data
 * and then overlaying those columns. Every public method opens the database, does one query or
 * write and closes it again, and every method that touches the database holds this helper's lock.
 * putPoll writes a whole row, the update methods overwrite single columns of an existing row, and
 * readRow is the only path from a row back to a PollState.
 */
package app.poll.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.binary.PacketBuilder;
import app.chat.store.ChatMessage;
import app.form.field.RecordValue;
import app.form.logic.Template;
import app.media.ComparablePlayable;
import app.poll.vote.MixedVote;
import app.poll.vote.NumberAnswer;
import app.poll.vote.OptionVote;
import app.poll.vote.PollAnswer;
import app.poll.vote.PollOffsets;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.poll.vote.PollStats;
import app.poll.vote.PollWatermark;
import app.poll.vote.TextAnswer;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.TextBuilder;

import contact.ListSerializer;

import java.util.LinkedList;
import java.util.List;

/**
 * SQLite store of the polls. A row holds the serialized poll (PollState.serialize) and, in their
 * own columns, the parts that change after the poll is stored: the latest result, the local
 * answer, the watermark, the offsets and the sequence. The column names follow PollState.fieldNames.
 */
public class PollDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "p.db";
    private static final String TABLE = "polls";
    /**
     * RowId is the first column, which dump relies on when it reads column 0 of an unreadable row.
     */
    private static final String COLUMN_ROW_ID = "RowId";
    private static final String COLUMN_POLL_TYPE = "PollType";
    private static final String COLUMN_CREATOR_ID = "CreatorId";
    private static final String COLUMN_POLL_ID = "PollId";
    private static final String COLUMN_CREATION_TIME = "CreationTime";
    private static final String COLUMN_DATA = "Data";
    private static final String COLUMN_RESULT = "Result";
    private static final String COLUMN_MY_VOTE = "MyVote";
    private static final String COLUMN_MY_CMT_REC = "MyCmtRec";
    private static final String COLUMN_MY_VOTE_REC = "MyVoteRec";
    private static final String COLUMN_CURR_OFFSET = "CurrOffset";

    public PollDatabase() {
        super(SyncService.INSTANCE.context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Data must be non-null; a NULL Result is skipped by readRow, and a NULL MyVote reads back
        // as no answer.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT not null, "
                + COLUMN_CREATOR_ID + " TEXT not null, " + COLUMN_POLL_ID + " TEXT, " + COLUMN_POLL_TYPE + " INTEGER, "
                + COLUMN_CREATION_TIME + " INTEGER, " + COLUMN_DATA + " BLOB not null, " + COLUMN_RESULT + " BLOB, "
                + COLUMN_MY_VOTE + " TEXT, " + COLUMN_MY_CMT_REC + " TEXT, " + COLUMN_MY_VOTE_REC + " TEXT, "
                + COLUMN_CURR_OFFSET + " INTEGER);");
        // One row per poll.
        db.execSQL("CREATE UNIQUE INDEX polls_creator on " + TABLE + "(" + COLUMN_CREATOR_ID + ")");
        // Not unique: many child polls may share one PollId, which getChildPollIds and
        // deleteDraftPolls look up.
        db.execSQL("CREATE INDEX polls_parent on " + TABLE + "(" + COLUMN_POLL_ID + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads one poll with its answer, watermark, offsets and sequence; null when it is not stored
     * or its row cannot be read.
     */
    public synchronized PollStateView getPoll(Token token) {
        // A null token returns null without opening the database.
        if (token == null) {
            return null;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, null, COLUMN_CREATOR_ID + "=?", new String[]{token.toString()}, null, null, null);
            // The unique index on CreatorId means at most one row matches.
            return cursor.moveToFirst() ? readRow(cursor) : null;
        } catch (Exception e) {
            AppLogger.logError(e, "PollDatabase.getPoll failed");
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closed on every path, including the returns from inside try.
            db.close();
        }
    }

    /**
     * Inserts the poll, or replaces the stored one with the same id, and gives the state its row
     * id.
     */
    public synchronized void putPoll(PollState state) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CREATOR_ID, state.getCreatorId().toString());
        values.put(COLUMN_POLL_ID, state.pollId == null ? null : state.pollId.toString());
        values.put(COLUMN_POLL_TYPE, state.getPollType());
        values.put(COLUMN_CREATION_TIME, state.getCreationTime());
        // Data holds the poll as serialize produces it; readRow turns it back with
        // PollState.deserialize.
        values.put(COLUMN_DATA, ((PacketBuilder) state.serialize()).toBytes());
        values.put(COLUMN_RESULT, toBytes(state.getSnapshot()));
        PollAnswer answer = state.getAnswer();
        values.put(COLUMN_MY_VOTE, answer == null ? null : answer.toText());
        values.put(COLUMN_MY_CMT_REC, state.getWatermark().toStorage());
        values.put(COLUMN_MY_VOTE_REC, state.getOffsets().toStorage());
        values.put(COLUMN_CURR_OFFSET, state.getSequence());

        SQLiteDatabase db = getWritableDatabase();
        try {
            // CONFLICT_REPLACE deletes the existing row with the same CreatorId and inserts a new
            // one, so with AUTOINCREMENT the poll gets a fresh, larger RowId and moves to the end
            // of the getPollIds order.
            long rowId = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            state.setRowId(rowId);
        } finally {
            db.close();
        }
    }

    public synchronized void resetTable() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Drops all stored polls and recreates the empty table and its indexes.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        } finally {
            db.close();
        }
    }

    /**
     * Writes only MyVote, and a null answer clears it. Like the other update methods, it changes
     * nothing when no row has this id.
     */
    public void updatePollOptions(Token token, PollAnswer answer) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MY_VOTE, answer == null ? null : answer.toText());
        update(token, values);
    }

    /**
     * The watermark goes to MyCmtRec, the column readRow reads it back from.
     */
    public void updateMyVote(Token token, PollWatermark watermark) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MY_CMT_REC, watermark.toStorage());
        update(token, values);
    }

    /**
     * The offsets go to MyVoteRec, the column readRow reads them back from.
     */
    public void updateMyCmtRec(Token token, PollOffsets offsets) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MY_VOTE_REC, offsets.toStorage());
        update(token, values);
    }

    /**
     * Stores the new result; clearAnswer also drops the stored local answer, as
     * PollState.updateSnapshot does in memory.
     */
    public void updateResult(Token token, PollStats stats, boolean clearAnswer) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RESULT, toBytes(stats));
        // Otherwise MyVote is left out of values and keeps its stored answer.
        if (clearAnswer) {
            values.putNull(COLUMN_MY_VOTE);
        }
        update(token, values);
    }

    /**
     * The server's confirmation of a sent poll: its creation time and sequence.
     */
    public void recordVote(Token token, long creationTime, long sequence) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CREATION_TIME, creationTime);
        values.put(COLUMN_CURR_OFFSET, sequence);
        update(token, values);
    }

    /**
     * Ids of the polls stored with the given poll as their parent.
     */
    public List<Token> getChildPollIds(Token root) {
        // root must not be null, because its toString is called directly.
        return queryIds(COLUMN_POLL_ID + "=?", new String[]{root.toString()});
    }

    /**
     * Ids of all stored polls, oldest first.
     */
    public List<Token> getPollIds() {
        return queryIds(null, null);
    }

    /**
     * Unlike getPoll, failures here are not caught and reach the caller; ids that do not parse are
     * skipped.
     */
    private synchronized List<Token> queryIds(String selection, String[] args) {
        List<Token> ids = new LinkedList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Ordered by RowId, which is the order in which rows were last put.
            cursor = db.query(TABLE, new String[]{COLUMN_CREATOR_ID}, selection, args, null, null, COLUMN_ROW_ID);
            while (cursor.moveToNext()) {
                Token id = Token.parseTokenOrNull(cursor.getString(0));
                if (id != null) {
                    ids.add(id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return ids;
    }

    /**
     * Deletes the polls of the removed poll messages (starred, group 40) with their child polls.
     */
    public synchronized void deleteDraftPolls(List<ComparablePlayable> stack) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            for (ComparablePlayable entry : stack) {
                // Every entry in stack is cast to ChatMessage, so each must be one.
                ChatMessage message = (ChatMessage) entry;
                if (message.starred && message.group == 40 && message.contentKey != null) {
                    String key = message.contentKey;
                    // Deletes the poll itself (CreatorId) and every poll whose parent is that poll
                    // (PollId) in one statement.
                    db.delete(TABLE, COLUMN_CREATOR_ID + "=? or " + COLUMN_POLL_ID + "=?", new String[]{key, key});
                }
            }
        } finally {
            db.close();
        }
    }

    public synchronized void dump(TextBuilder builder) {
        builder.appendEscaped("DbPoll");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, null, null, null, null, null, COLUMN_ROW_ID);
            while (cursor.moveToNext()) {
                PollState state = readRow(cursor);
                // One line per row, so a row that readRow returns as null still appears by its
                // RowId. An exception, unlike a null, ends the dump at that row.
                builder.append(state == null ? "unreadable row " + cursor.getLong(0) : state.items().toString());
                builder.append("\n");
            }
        } catch (Exception e) {
            AppLogger.logError(e, "PollDatabase.dump failed");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Shared by the update methods, which are not synchronized themselves and rely on this
     * method's lock.
     */
    private synchronized void update(Token token, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.update(TABLE, values, COLUMN_CREATOR_ID + "=?", new String[]{token.toString()});
        } finally {
            db.close();
        }
    }

    private static byte[] toBytes(PollStats stats) {
        // A missing result is stored as NULL rather than as an empty blob.
        if (stats == null) {
            return null;
        }
        PacketBuilder builder = new PacketBuilder();
        stats.write(builder);
        return builder.toBytes();
    }

    private PollState readRow(Cursor cursor) {
        // Data is decoded first; a null state means the whole row is unreadable and the other
        // columns are ignored.
        PollState state = PollState.deserialize(ActivityLauncher.readBuffer(cursor.getBlob(cursor.getColumnIndex(COLUMN_DATA))));
        if (state == null) {
            return null;
        }
        state.setRowId(cursor.getLong(cursor.getColumnIndex(COLUMN_ROW_ID)));
        // Passes the CreationTime column to state.update, because recordVote changes only that
        // column and not Data.
        state.update(state.getCreatorId(), cursor.getLong(cursor.getColumnIndex(COLUMN_CREATION_TIME)));
        byte[] result = cursor.getBlob(cursor.getColumnIndex(COLUMN_RESULT));
        if (result != null) {
            // The result is decoded against the poll's own record, so it needs the state
            // deserialized above.
            state.updateSnapshot(state.getCreatorId(), PollStats.create(state.getRecord(), ActivityLauncher.readBuffer(result)));
        }
        // The answer is set after the snapshot, so the stored MyVote is what the state ends with,
        // whatever updateSnapshot did to it.
        state.setAnswer(readAnswer(state, cursor.getString(cursor.getColumnIndex(COLUMN_MY_VOTE))));
        state.setWatermark(new PollWatermark(cursor.getString(cursor.getColumnIndex(COLUMN_MY_CMT_REC))));
        state.setOffsets(new PollOffsets(cursor.getString(cursor.getColumnIndex(COLUMN_MY_VOTE_REC))));
        state.setSequence(cursor.getLong(cursor.getColumnIndex(COLUMN_CURR_OFFSET)));
        return state;
    }

    /**
     * Parses an answer written by PollAnswer.toText, in the answer class PollAnswer.create picks
     * for the poll type.
     */
    public static PollAnswer readAnswer(PollState state, String text) {
        if (text == null) {
            return null;
        }
        byte pollType = state.getPollType();
        // Numeric and text answers are stored as plain text; every other type is a serialized
        // list.
        if (pollType == 76) {
            return new NumberAnswer(text);
        } else if (pollType == 78) {
            // The text "null" reads back as a null text answer.
            return new TextAnswer("null".equals(text) ? null : text);
        }
        List<String> items = ListSerializer.parseList(text);
        if (pollType == 70) {
            // One slot per list item, each filled from its text.
            MixedVote answer = new MixedVote(state.getRecord(), new RecordValue[items.size()]);
            for (int i = 0; i < items.size(); i++) {
                answer.setAnswerAt(i, items.get(i));
            }
            return answer;
        }
        boolean[] selected = new boolean[items.size()];
        for (int i = 0; i < selected.length; i++) {
            // parseBoolean gives true only for "true" in any letter case; any other text, such as
            // "yes", reads as not selected.
            selected[i] = Boolean.parseBoolean(items.get(i));
        }
        return new OptionVote(pollType, selected);
    }
}
