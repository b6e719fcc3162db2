/*
 * Holds one shared list of media items and turns it into a flat row list in which a date header
 * comes before each run of items with the same formatted date. Callers either pass items in
 * through openViewer or call loadAndOpen, which reuses cached items or loads them asynchronously
 * through the loader field. Both paths end in startViewer, which picks the pager or the grid. The
 * grid adapter, the scroll listener and the thumbnail loader all read rows from this same
 * instance, so setItems replaces what they show.
 */
package app.browser.media.section;

import android.content.Intent;

import app.chat.store.FileMessage;
import app.contact.activity.ActionBarActivityBase;
import app.media.SerializableItem;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.asyncresult.AsyncResult;

import com.lorvalix.view.browser.media.grid.BrowserMediaGrid;
import com.lorvalix.view.browser.media.pager.BrowserMediaPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MediaSectionStore {

	/**
	 * Null until the first setItems; loadAndOpen treats null as meaning nothing is cached yet.
	 */
	public List<SerializableItem> items;
	public boolean openGrid = true;
	public List<ListEntry> rows;
	public DateHeaderRow header;
	// Caches the loaded items, then opens the viewer with the request stored in its fields
	public ItemsLoader loader = new ItemsLoader() {
		@Override
		public void deliver(List<SerializableItem> outcome, Throwable error) {
			setItems(outcome);
			startViewer(chatId, chat, items, file);
		}
	};
	public static MediaSectionStore instance;
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static MediaSectionStore getInstance() {
		if (instance == null) {
			instance = new MediaSectionStore();
		}
		return instance;
	}

	/**
	 * Returns an empty list instead of null before any items are set.
	 */
	public List<SerializableItem> getItems() {
		if (items == null) {
			return Collections.emptyList();
		}
		return items;
	}

	public ListEntry getRow(int pos) {
		return rows.get(pos);
	}

	public void openViewer(ActionBarActivityBase contextActivity, List<SerializableItem> items2, Token contact, File selectedFile) {
		// When ActivityLauncher.ensureGranted returns false for request 1028, nothing is cached
		// and no viewer opens.
		if (!ActivityLauncher.ensureGranted(contextActivity, 1028)) {
			return;
		}
		setItems(items2);
		MediaSectionStore.startViewer(contextActivity.getActivityId(), contact, items2, selectedFile);
	}

	public void loadAndOpen(long chatId, Token chat, File file) {
		// The request is stored in the loader's fields because deliver reads them later. A second
		// call before deliver runs overwrites them, so the viewer opens for the latest request.
		// Once items exist, they are reused as they are.
		if (items == null) {
			loader.chatId = chatId;
			loader.chat = chat;
			loader.file = file;
			SyncService.INSTANCE.messages.loadMedia(chat, loader);
		} else {
			startViewer(chatId, chat, items, file);
		}
	}

	// Opens the pager at the selected file, or the grid when no file is given
	public static void startViewer(long chatId, Token chat, List<SerializableItem> items, File selectedFile) {
		Class<?> destinationActivity;
		Intent intent = new Intent();
		// Finds the first item whose file equals the selected file and passes its index as the
		// Index extra. If no item matches, no Index extra is set. Every item must be a FileMessage
		// for the cast to succeed.
		if (selectedFile != null) {
			destinationActivity = BrowserMediaPager.class;
			int count = items.size();
			for (int i = 0; i < count; i++) {
				File file = ((FileMessage) items.get(i)).file;
				if (file.equals(selectedFile)) {
					intent.putExtra("Index", i);
					break;
				}
			}
		} else {
			destinationActivity = BrowserMediaGrid.class;
		}
		// The chat token is added under ChatId in encoded form, and the start request is broadcast
		// with the given chatId.
		ActivityLauncher.putEncodedUserExtra(intent, "ChatId", chat);
		SyncService.INSTANCE.loadTracker.broadcastStartActivity(chatId, destinationActivity, intent, 0);
	}

	public synchronized void setItems(List<SerializableItem> items) {
		// Resetting header first makes the first item open a new section. For example, three items
		// whose dates format as A, A, B give the rows: header A, item, item, header B, item.
		header = null;
		this.items = items;
		this.rows = new ArrayList<>();
		int count = items.size();
		for (int i = 0; i < count; i++) {
			appendItem(items.get(i));
		}
	}

	// Adds a date header before the item whenever the date changes
	public final void appendItem(SerializableItem item) {
		FileMessage itemImpl = (FileMessage) item;
		Date date = new Date(itemImpl.timestamp);
		DateHeaderRow newHeader = new DateHeaderRow(date);
		// Only consecutive equal headers merge. Dates in the order A, B, A produce three headers,
		// so items need to arrive sorted by date for one header per period.
		if (this.header == null || !this.header.equals(newHeader)) {
			this.header = newHeader;
			rows.add(newHeader);
		}
		rows.add(new MediaRow(item, this.header));
	}

	/**
	 * Carries the chat id, chat token and file from loadAndOpen to deliver across the asynchronous
	 * load.
	 */
	public static class ItemsLoader extends AsyncResult<List<SerializableItem>> {

		public long chatId;
		public Token chat;
		public File file;

	}

}
