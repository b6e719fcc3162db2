/*
 * Represents a section header in the media list as two strings formatted from one date. Two
 * headers are equal when both strings match, so items whose dates format the same share one
 * header.
 */
package app.browser.media.section;

import app.gallery.album.GalleryItem;

import java.util.Date;

public class DateHeaderRow implements ListEntry {
	
	public final String date;
	public final String time;

	/**
	 * Both strings come from the shared formatters in GalleryItem, so how items are grouped
	 * depends on what those formats keep of the date.
	 */
	public DateHeaderRow(Date date) {
		this.date = GalleryItem.monthFormat.format(date);
		this.time = GalleryItem.yearFormat.format(date);
	}
	
	@Override
	public boolean equals(Object obj) {
		DateHeaderRow other = (DateHeaderRow) obj;
		return other.date.equals(this.date) && other.time.equals(this.time);
	}
	
	@Override
	public int hashCode() {
		return date.hashCode() + 13 * time.hashCode();
	}
	
	@Override
	public String toString() {
		return date + ", " + time;
	}

	@Override
	public boolean isHeader() {
		return true;
	}

}
