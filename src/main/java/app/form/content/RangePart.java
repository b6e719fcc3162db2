/*
 * Indexed content part holding an integer start and end. It exposes them through Extent, reports
 * isIndexed as true, and writes start before end so the iterator constructor reads them back in
 * the same order.
 */
package app.form.content;

import contact.ListSerializer;

import java.util.Iterator;

public class RangePart extends ContentPart implements ContentPart.Extent {
    public final int start;
    public final int end;

    public RangePart(String key, long timestamp, int start, int end) {
        super((byte) 36, key, timestamp);
        this.start = start;
        this.end = end;
    }

    public RangePart(Iterator<String> iterator) {
        super((byte) 36, iterator);
        // Integer.parseInt throws NumberFormatException on a non-integer token.
        this.start = Integer.parseInt(iterator.next());
        this.end = Integer.parseInt(iterator.next());
    }

    @Override
    public void writeTo(ListSerializer appender) {
        appender.appendInt(this.start);
        appender.appendInt(this.end);
    }

    @Override
    public int getStart() {
        return this.start;
    }

    @Override
    public int getEnd() {
        return this.end;
    }

    @Override
    public boolean isIndexed() {
        return true;
    }
}
