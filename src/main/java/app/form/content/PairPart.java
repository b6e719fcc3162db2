/*
 * Content part holding two strings, first and second, stored after the base key and timestamp in
 * both the iterator constructor and writeTo.
 */
package app.form.content;

import contact.ListSerializer;

import java.util.Iterator;

public class PairPart extends ContentPart {
    public final String first;
    public final String second;

    public PairPart(String key, long timestamp, String first, String second) {
        super((byte) 42, key, timestamp);
        this.first = first;
        this.second = second;
    }

    public PairPart(Iterator<String> iterator) {
        super((byte) 42, iterator);
        // The iterator must already be past the two base tokens, so four tokens are consumed in
        // total.
        this.first = iterator.next();
        this.second = iterator.next();
    }

    @Override
    public void writeTo(ListSerializer appender) {
        appender.appendString(this.first);
        appender.appendString(this.second);
    }
}
