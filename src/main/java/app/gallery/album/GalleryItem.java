/*
 * Contract shared by month headers and file entries: sortable and serializable, each with a date,
 * a path and a header flag; the two formats give month and year text.
 */
package app.gallery.album;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public interface GalleryItem extends Comparable, Serializable {

	public static SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
	public static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

	public boolean isHeader();
	public String getPath();
	public Date getDate();
}
