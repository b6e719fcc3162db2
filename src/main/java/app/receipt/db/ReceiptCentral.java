/*
 * Stores and serves per-member delivery and read receipts for messages, backed by the SQLite
 * database that ReceiptDbHelper opens. Each public operation calls SyncService.updateUiThreadFlag
 * first, opens a writable database, hands the SQL to the helper's current ReceiptTable, and closes
 * the database in a finally block so the connection is released even when the table call throws.
 * The two save methods broadcast a receipt refresh for the message after the database is closed.
 * loadReceipts turns stored rows into a ReceiptSummary whose sender ids depend on whether the chat
 * is a group or a channel.
 */
package app.receipt.db;

import android.database.sqlite.SQLiteDatabase;

import app.chat.store.ChatMessage;
import app.media.ComparablePlayable;
import app.receipt.Receipt;
import app.receipt.ReceiptSummary;
import app.sync2.Module;
import app.sync2.SyncService;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.Utils;
import app.token.Token;
import contact.ProtocolConstants;

import java.util.ArrayList;
import java.util.List;

public class ReceiptCentral extends Module {
	public final ReceiptDbHelper dbHelper = new ReceiptDbHelper();

	public void deleteByChat(Token chatId) {
		SyncService.updateUiThreadFlag();
		ReceiptDbHelper helper = dbHelper;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ReceiptTable table = helper.table;
			table.deleteByChat(db, chatId);
		}
		finally {
			db.close();
		}
	}

	/**
	 * Runs the same steps as deleteByChat: every receipt row whose chat column matches chatId is
	 * removed.
	 */
	public void clearChat(Token chatId) {
		SyncService.updateUiThreadFlag();
		ReceiptDbHelper helper = dbHelper;
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			ReceiptTable table = helper.table;
			table.deleteByChat(db, chatId);
		}
		finally {
			db.close();
		}
	}

	@Override
	public void onLoad() {
		dbHelper.reset();
		// A null value for the migration preference causes the gr.db file to be deleted and
		// migrateGroupReceipts to run; any non-null value skips both steps.
		if (Utils.equalsSafe(ActivityLauncher.getPrefStore().getString2("PrefGroupReceiptMigrateVer"), null)) {
			SyncService.INSTANCE.context.deleteDatabase("gr.db");
			AppLogger.logInfo("Gr database Deleted");
			ActivityLauncher.getPrefStore().migrateGroupReceipts();
		}
	}

	@Override
	public void onReset() {
		ReceiptDbHelper helper = dbHelper;
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			ReceiptTable table = helper.table;
			table.dropAndRecreate(db);
			// After the table is dropped and rebuilt empty, the helper gets a fresh ReceiptTable
			// instance, which later calls reach through helper.table.
			helper.table = new ReceiptTable();
		}
		finally {
			db.close();
		}
	}

	@Override
	public String getName() {
		return "DbReceiptCentral";
	}

	public void deleteReceipts(Token chatId, List<ComparablePlayable> received) {
		SyncService.updateUiThreadFlag();
		ReceiptDbHelper helper = dbHelper;
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			for (ComparablePlayable compare : received) {
				// Each element must be a ChatMessage or the cast throws ClassCastException; its
				// size field is the value matched against the message column, so every row with
				// that message id is deleted.
				ChatMessage next = (ChatMessage) compare;
				ReceiptTable table = helper.table;
				long messageId = next.size;
				table.deleteByMessage(db, messageId);
			}
		}
		finally {
			db.close();
		}
	}

	public void saveReceivedReceipt(Token chatId, long messageId, Token fromId, long receiveTime) {
		SyncService.updateUiThreadFlag();
		ReceiptDbHelper helper = dbHelper;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// A null chat or sender id skips the write and logs an error instead; the broadcast
			// below still runs.
			if(chatId != null && fromId != null) {
				ReceiptTable table = helper.table;
				table.upsertReceived(db, chatId, messageId, fromId, receiveTime);
			}
			else {
				AppLogger.logErrorWithMessage("Flush Crashlytics", "acceptReceivedReceipt - chatId && fromSyncId is null");
			}
		}
		catch (Exception exception) {
			// Failures from the upsert are logged and swallowed, so callers never see a write
			// error.
			AppLogger.logError(exception, "failed to write receive receipt");
		}
		finally {
			db.close();
		}
		// Runs after the database is closed, whether or not a row was written.
		SyncService.INSTANCE.loadTracker.broadcastMessageReceiptRefresh(messageId);
	}

	public void saveReadReceipt(Token chatId, long messageId, Token fromId, long readTime) {
		SyncService.updateUiThreadFlag();
		ReceiptDbHelper helper = dbHelper;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Unlike saveReceivedReceipt, null ids are skipped here without logging.
			if(chatId != null && fromId != null) {
				try {
					ReceiptTable table = helper.table;
					table.upsertRead(db, chatId, messageId, fromId, readTime);
				}
				catch(Exception e) {
					AppLogger.logError(e, "failed to write read receipt");
				}
			}
		}
		finally {
			db.close();
		}
		SyncService.INSTANCE.loadTracker.broadcastMessageReceiptRefresh(messageId);
	}

	public ReceiptSummary loadReceipts(Token chatId, long messageId) {
		SyncService.updateUiThreadFlag();
		ReceiptDbHelper helper = dbHelper;
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			List<Receipt> receipts = new ArrayList();
			// Group chats get one Receipt per stored row carrying that row's sender; chats that
			// are neither group nor channel get an empty list.
			if (ProtocolConstants.isGroupToken(chatId)) {
				ReceiptTable table = helper.table;
				List<ReceiptRow> rows = table.queryReceipts(db, chatId, messageId);

				// queryReceipts returns null rather than an empty list when nothing matches.
				if(rows != null) {
					for(ReceiptRow row : rows) {
						Token fromId = row.fromId;
						long receiveTime = row.receiveTime;
						long readTime = row.readTime;
						Receipt receipt = new Receipt(fromId, receiveTime, readTime);
						receipts.add(receipt);
					}
				}
			}
			else if (ProtocolConstants.isChannelToken(chatId)) {
				ReceiptTable table = helper.table;
				List<ReceiptRow> rows = table.queryReceipts(db, chatId, messageId);

				if(rows != null && !rows.isEmpty()) {
					// channel receipts are reported against the channel itself
					for(ReceiptRow row : rows) {
						long receiveTime = (row != null) ? row.receiveTime : 0;
						long readTime = (row != null) ? row.readTime : 0;
						Receipt r = new Receipt(chatId, receiveTime, readTime);
						receipts.add(r);
					}
				}
			}

			return new ReceiptSummary(chatId, receipts);
		}
		finally {
			db.close();
		}
	}
}
