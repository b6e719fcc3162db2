/*
 * Pairs one media item with the date header it sits under. Its text is the header's text, so every
 * row can supply a date label.
 */
package app.browser.media.section;

import app.media.SerializableItem;

public class MediaRow implements ListEntry {

	public final SerializableItem item;
	public final DateHeaderRow header;

	public MediaRow(SerializableItem item, DateHeaderRow header) {
		this.item = item;
		this.header = header;
	}
	
	@Override
	public String toString() {
		return header.toString();
	}

	@Override
	public boolean isHeader() {
		return false;
	}

}
