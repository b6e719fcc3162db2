/*
 * Marks each row of the sectioned media list as either a header row or a media row.
 */
package app.browser.media.section;

public interface ListEntry {
	boolean isHeader();
}
