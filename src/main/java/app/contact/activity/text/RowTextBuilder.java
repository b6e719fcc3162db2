/*
 * Accumulates text lines in a StringBuilder and tracks whether the last line still needs its
 * newline, so each append first closes the previous line. The final string is trimmed.
 */
package app.contact.activity.text;

/**
 * Builds the text of one table row as "name: value" lines, for sharing and copying. Headings
 * carry their own markup (such as *bold*); the plain text has no colours.
 */
public class RowTextBuilder {
    public final StringBuilder text = new StringBuilder();
    public boolean lineOpen;

    /**
     * A heading line; the colour is for screens that style headings, the text keeps only the
     * words.
     */
    public RowTextBuilder appendColored(String heading, int colorRes) {
        // colorRes never reaches the text; the heading is appended exactly as given.
        endRow();
        text.append(heading);
        lineOpen = true;
        return this;
    }

    /**
     * "name: value"; a field without a name is the value alone.
     */
    public RowTextBuilder appendField(String name, String value) {
        endRow();
        if (name != null && !name.isEmpty()) {
            text.append(name).append(": ");
        }
        text.append(value == null ? "" : value);
        lineOpen = true;
        return this;
    }

    /**
     * Ends the current line; nothing happens when no line is open.
     */
    public RowTextBuilder endRow() {
        if (lineOpen) {
            text.append('\n');
            lineOpen = false;
        }
        return this;
    }

    @Override
    public String toString() {
        // Trimming drops the trailing newline of a closed last line, plus any blanks at the very
        // start or end. For example, fields a=1 then b=2 give "a: 1\nb: 2".
        return text.toString().trim();
    }
}
