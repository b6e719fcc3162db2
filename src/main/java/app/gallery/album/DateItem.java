package app.gallery.album;

import app.ui.AndroidUtils;

import java.util.Date;

public class DateItem implements GalleryItem {

	public final Date date;
	public final String dateText;
	public final String yearText;

	public DateItem(Date date) {

		// The date is moved to the end of its month, so within that month the header sorts ahead
		// of its files, which are ordered newest first.
		this.date = AndroidUtils.endOfMonth(date);
		this.dateText = monthFormat.format(date);
		this.yearText = yearFormat.format(date);
	}

	@Override
	public int compareTo(Object another) {
		return ((GalleryItem) another).getDate().compareTo(date);
	}

	/**
	 * Equality uses only the month and year text, so any two dates in the same month are equal
	 * headers.
	 */
	@Override
	public boolean equals(Object o) {

		if (!(o instanceof DateItem))
			return false;

		DateItem obj = (DateItem) o;
		return obj.dateText.equals(dateText) && obj.yearText.equals(yearText);
	}

	@Override
	public String getPath() {
		return this.toString();
	}

	@Override
	public int hashCode() {

		int text = dateText.hashCode();
		// Consistent with equals, since it is built only from the same two strings.
		int year = yearText.hashCode() * 13;

		return text + year;
	}

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return dateText + ", " + yearText;
	}

	@Override
	public boolean isHeader() {
		return true;
	}
}
