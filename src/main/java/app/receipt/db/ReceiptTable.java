/*
 * Owns the receipt table t1 and all SQL run against it: creating and dropping the schema,
 * upserting receive and read times keyed by chat, message and sender, querying one message's
 * receipts, deleting by chat or by message, and dumping every row as a text table. Columns a, b
 * and c hold the chat, message and sender ids; d and e hold the receive and read times. Every
 * method works on a database the caller has already opened and neither opens nor closes it.
 */
package app.receipt.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.ui.util.ActivityLauncher;
import app.util.TextBuilder;
import app.util.TextUtils2;
import app.token.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReceiptTable implements BaseColumns {
	public static final String chatIdClause = TextUtils2.formatUs("%s = ?", new Object[] {"a"});
	public static final String msgIdClause = TextUtils2.formatUs("%s = ?", new Object[] {"b"});
	/**
	 * Assigned in the static block at the end of the class, after the two clause constants above
	 * have been set.
	 */
	public static final String queryByChatAndMsg;

	public ReceiptTable() {
	}

	public void createTable(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder();
		// This column order fixes the cursor indexes used with select *: 0 _id, 1 a, 2 b, 3 c, 4
		// d, 5 e.
		create.append("CREATE TABLE t1 (_id INTEGER PRIMARY KEY AUTOINCREMENT not null"
				+ "," + "a" + " Text " + " not null" + "," + "b" + " INTEGER not null"
				+ "," + "c" + " Text " + " not null"
				+ "," + "d" + " INTEGER not null"
				+ "," + "e" + " INTEGER not null" + ");");
		db.execSQL(create.toString());
		// Indexes on the chat and message columns back the lookups and deletes that filter on a or
		// b.
		db.execSQL("CREATE INDEX t1_a_index on t1(a)");
		db.execSQL("CREATE INDEX t1_b_index on t1(b)");
	}

	public void upsertRead(SQLiteDatabase db, Token chatId, long messageId, Token fromId, long readTime) {
		ContentValues values = new ContentValues();
		ActivityLauncher.putJid(values, "a", chatId);
		ActivityLauncher.putJid(values, "c", fromId);
		values.put("b", Long.valueOf(messageId));
		values.put("e", Long.valueOf(readTime));
		String where = "a = ?" + " and " + "b" + " = ?" + " and " + "c" + " = ?";
		// The match relies on String.valueOf of each token equalling the text putJid stores; if
		// they differ, the update finds nothing and each call inserts another row.
		String[] args = new String[]{String.valueOf(chatId), String.valueOf(messageId), String.valueOf(fromId)};
		// Updating first means an existing row keeps its receive time and only its read time
		// changes; insert happens only when no row matched.
		int numUpdated = db.update("t1", values, where, args);
		if(numUpdated == 0) {
			// a new row also takes the read time as its receive time
			values.put("d", Long.valueOf(readTime));
			// Example: a read at 500 with no prior row stores d=500 and e=500; a later receive at
			// 400 updates d to 400 and leaves e at 500.
			db.insert("t1", null, values);
		}

	}

	public List<ReceiptRow> queryReceipts(SQLiteDatabase db, Token chatId, long messageId) {
		Cursor cursor = db.rawQuery(queryByChatAndMsg, new String[]{String.valueOf(chatId), String.valueOf(messageId)});

		List result;
		try {
			// When nothing matches, this returns null instead of an empty list, so callers must
			// null-check.
			if(cursor.moveToFirst()) {
				List receipts = new ArrayList();

				do {
					// Indexes 4, 5 and 3 are columns d, e and c in the order createTable declares
					// them.
					long receiveTime = cursor.getLong(4);
					long readTime = cursor.getLong(5);
					Token fromId = ActivityLauncher.pollIdFromString(cursor.getString(3));
					ReceiptRow receipt = new ReceiptRow(chatId, messageId, fromId, receiveTime, readTime);
					receipts.add(receipt);
				} while(cursor.moveToNext());

				// Returning inside the try still closes the cursor through the finally block.
				return receipts;
			}

			result = null;
		}
		finally {
			cursor.close();
		}

		return result;
	}

	public void dropAndRecreate(SQLiteDatabase db) {
		// Dropping any existing t1 first keeps createTable from failing on a table that is already
		// there.
		db.execSQL("DROP TABLE IF EXISTS " + "t1");
		this.createTable(db);
	}

	/**
	 * Updates the row matched by chat, message and sender; the read time is left as it is when the
	 * row exists.
	 */
	public void upsertReceived(SQLiteDatabase db, Token chatId, long messageId, Token fromId, long receiveTime) {
		ContentValues values = new ContentValues();
		ActivityLauncher.putJid(values, "a", chatId);
		ActivityLauncher.putJid(values, "c", fromId);
		values.put("b", Long.valueOf(messageId));
		values.put("d", Long.valueOf(receiveTime));
		String where = "a = ?" + " and " + "b" + " = ?" + " and " + "c" + " = ?";
		String[] args = new String[] {String.valueOf(chatId), String.valueOf(messageId), String.valueOf(fromId)};
		int numUpdated = db.update("t1", values, where, args);
		if(numUpdated == 0) {
			// A newly inserted row starts with read time 0 until upsertRead sets it.
			values.put("e", Long.valueOf(0));
			db.insert("t1", null, values);
		}
	}

	public void deleteByChat(SQLiteDatabase db, Token chatId) {
		db.delete("t1", "a = ?", new String[] {String.valueOf(chatId)});
	}

	public void deleteByMessage(SQLiteDatabase db, long messageId) {
		// Removes every row with this message id, whatever its chat.
		db.delete("t1", "b = ?", new String[] {String.valueOf(messageId)});
	}

	public void dumpTable(SQLiteDatabase db, TextBuilder out) {
		out.appendEscaped("Receipts");
		List data = new LinkedList();
		int index = 0;
		// Six width slots, one per column, and five separators, one between each pair of columns,
		// are passed to formatTable.
		int[] maxWidths = new int[] {0, 0, 0, 0, 0, 0};
		// The header row goes first, so the output has one more row than t1.
		data.add(new Object[] {"RowId", "ChatId", "MessageId", "ContactId", "Receive", "Read"});
		String separators[] = {" | ", " | ", " | ", " | ", " | "};

		Cursor cursor = db.rawQuery("select * from t1", null);
		if(cursor.moveToFirst()) {
			do {
				long rowId = cursor.getLong(0);
				Token chatId = ActivityLauncher.pollIdFromString(cursor.getString(1));
				Token contactId = ActivityLauncher.pollIdFromString(cursor.getString(3));
				long messageId = cursor.getLong(2);
				long receiveTime = cursor.getLong(4);
				long readTime = cursor.getLong(5);

				data.add(new Object[] {Long.valueOf(rowId), chatId, Long.valueOf(messageId), contactId, Long.valueOf(receiveTime), Long.valueOf(readTime)});
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Copies the list into an array in insertion order, with the header at index 0.
		Object[][] table = new Object[data.size()][];
		Iterator iterator = data.iterator();

		while(iterator.hasNext()) {
			Object[] row = (Object[]) iterator.next();
			table[index] = row;
			++index;
		}

		String table1 = TextUtils2.formatTable(table, maxWidths, separators);
		out.builder.append(table1);
	}

	static {
		// Builds "select * from t1 where a = ? and b = ?"; the two clause fields are already set
		// because static initializers run in textual order.
		queryByChatAndMsg = TextUtils2.formatUs("select * from %s where %s and %s", new Object[] {"t1", chatIdClause, msgIdClause});
	}
}
