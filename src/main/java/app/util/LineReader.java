/*
 * Splits text into lines on '\n' with one line of lookahead. hasNext cuts the next line into
 * current and moves position past its newline, while next hands current out and clears it.
 */
package app.util;

import java.util.NoSuchElementException;

public class LineReader {
    public final String text;
    public int position;
    public String current;

    public LineReader(String text) {
        this.text = text;
    }

    public boolean hasNext() {
        if (current == null) {
            int newLinePosition = this.text.indexOf('\n', this.position);
            if (newLinePosition == -1) {
                int len = this.text.length();
                // Text that ends in a newline yields no trailing empty line. For "a\n", position
                // reaches 2, which equals the length, so current stays null. Carriage returns stay
                // in the lines.
                current = len > position ? this.text.substring(position, len) : null;
                position = len;
            } else {
                current = this.text.substring(position, newLinePosition);
                position = newLinePosition + 1;
            }
            if (current == null) {
                return false;
            }
        }
        return true;
    }
    public String next() {
        String rv = current;
        if (rv != null) {
            current = null;
            return rv;
        }
        // With no buffered line, this fills one and returns it. At the end of the text it throws
        // NoSuchElementException.
        if (hasNext()) {
            return next();
        }
        throw new NoSuchElementException();
    }
}
