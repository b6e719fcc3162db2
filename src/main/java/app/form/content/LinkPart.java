/*
 * Content part carrying two strings after the shared key and timestamp; both constructors and
 * writeTo use the order firstValue then secondValue, which keeps parsing and serialization
 * aligned.
 */
package app.form.content;

import contact.ListSerializer;

import java.util.Iterator;

public class LinkPart extends ContentPart {
    public final String firstValue;
    public final String secondValue;

    public LinkPart(String key, long timestamp, String firstValue, String secondValue) {
        super((byte) 34, key, timestamp);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    public LinkPart(Iterator<String> iterator) {
        super((byte) 34, iterator);
        // Runs after the base constructor has consumed the key and the timestamp from the same
        // iterator.
        this.firstValue = iterator.next();
        this.secondValue = iterator.next();
    }

    @Override
    public void writeTo(ListSerializer appender) {
        appender.appendString(this.firstValue);
        appender.appendString(this.secondValue);
    }
}
