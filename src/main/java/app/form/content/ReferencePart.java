/*
 * Content part carrying three strings after the base key and timestamp; the iterator constructor
 * and writeTo both use the order first, second, third, so five tokens make up one part.
 */
package app.form.content;

import contact.ListSerializer;

import java.util.Iterator;

public class ReferencePart extends ContentPart {
    public final String firstValue;
    public final String secondValue;
    public final String thirdValue;

    public ReferencePart(String key, long timestamp, String firstValue, String secondValue, String thirdValue) {
        super((byte) 43, key, timestamp);
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    public ReferencePart(Iterator<String> iterator) {
        super((byte) 43, iterator);
        // Reading in any other order would shift every value by one position relative to what
        // writeTo produced.
        this.firstValue = iterator.next();
        this.secondValue = iterator.next();
        this.thirdValue = iterator.next();
    }

    @Override
    public void writeTo(ListSerializer appender) {
        appender.appendString(this.firstValue);
        appender.appendString(this.secondValue);
        appender.appendString(this.thirdValue);
    }
}
