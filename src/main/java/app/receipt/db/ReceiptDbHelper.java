/*
 * Opens the receipt database file gr1.db at schema version 1 and builds its table the first time
 * the file is created.
 */
package app.receipt.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sync2.SyncService;

public class ReceiptDbHelper extends SQLiteOpenHelper {
	public ReceiptTable table = new ReceiptTable();

	public ReceiptDbHelper() {
		// Reads the context from SyncService.INSTANCE, so the helper can only be constructed once
		// that instance exists.
		super(SyncService.INSTANCE.context, "gr1.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		table.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void reset() {
	}
}
