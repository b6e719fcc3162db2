/*
 * Indexed content part holding an integer width and height; both are serialized as width then
 * height, and Extent reports the width as the start and the height as the end.
 */
package app.form.content;

import contact.ListSerializer;

import java.util.Iterator;

public class SizePart extends ContentPart implements ContentPart.Extent {
    public final int height;
    public final int width;

    public SizePart(String key, long timestamp, int width, int height) {
        super((byte) 35, key, timestamp);
        this.width = width;
        this.height = height;
    }

    public SizePart(Iterator<String> iterator) {
        super((byte) 35, iterator);
        // Parsed in the same width-then-height order that writeTo emits; a non-integer token
        // throws NumberFormatException.
        this.width = Integer.parseInt(iterator.next());
        this.height = Integer.parseInt(iterator.next());
    }

    @Override
    public void writeTo(ListSerializer appender) {
        appender.appendInt(this.width);
        appender.appendInt(this.height);
    }

    @Override
    public int getStart() {
        return this.width;
    }

    @Override
    public int getEnd() {
        return this.height;
    }

    @Override
    public boolean isIndexed() {
        return true;
    }
}
