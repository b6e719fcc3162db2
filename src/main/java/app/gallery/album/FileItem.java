/*
 * A gallery entry for one file and its date; in sorted sets it orders newest first.
 */
package app.gallery.album;

import java.io.File;
import java.util.Date;

public class FileItem implements GalleryItem {

	public final File file;
	public final Date date;

	public FileItem(File file, Date date) {
		this.file = file;
		this.date = date;
	}

	@Override
	public int compareTo(Object another) {

		GalleryItem other = (GalleryItem) another;
		// The same path means equal; otherwise newer dates come first, and equal dates fall back
		// to comparing paths in descending order.
		int compare = other.getPath().compareTo(getPath());
		if (compare == 0)
			return compare;

		compare = other.getDate().compareTo(date);
		if (compare != 0)
			return compare;

		return other.getPath().compareTo(getPath());
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return monthFormat.format(date) + ", " + yearFormat.format(date);
	}

	@Override
	public boolean isHeader() {
		return false;
	}
}
