/*
 * Shared base for keyed, timestamped content parts. serialize writes the key and the timestamp
 * first, then lets the subclass append its own values through writeTo, so each iterator
 * constructor must read its tokens in that same order.
 */
package app.form.content;

import contact.ListSerializer;

import java.util.Iterator;

public abstract class ContentPart extends ContentElement {
    public final String key;
    public final long timestamp;

    public ContentPart(byte tag, String key, long timestamp) {
        super(tag);
        this.key = key;
        this.timestamp = timestamp;
    }

    public ContentPart(byte tag, Iterator<String> iterator) {
        super(tag);
        this.key = iterator.next();
        // Reads exactly two tokens, the key and then the timestamp; a non-numeric timestamp throws
        // NumberFormatException.
        this.timestamp = Long.valueOf(iterator.next()).longValue();
    }

    @Override
    public final String serialize() {
        ListSerializer serializer = new ListSerializer();
        serializer.appendString(this.key);
        serializer.appendLong(this.timestamp);
        writeTo(serializer);
        return serializer.toString();
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    public boolean isIndexed() {
        return false;
    }

    public abstract void writeTo(ListSerializer listSerializer);

    /**
     * Exposes a pair of ints as start and end; implementers may map other pairs of values onto
     * them.
     */
    public interface Extent {
        int getEnd();

        int getStart();
    }
}
