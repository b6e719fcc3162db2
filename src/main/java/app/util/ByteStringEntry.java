/*
 * Holds one byte kind with a string value and round-trips it through ListSerializer text. encode
 * writes the kind and then the value, and the String constructor reads them back in that same
 * order.
 */
package app.util;

import contact.ListSerializer;
import java.util.Iterator;

public class ByteStringEntry {
    public final byte kind;
    public String value;

    public ByteStringEntry(byte kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    public synchronized String getValue() {
        return value;
    }

    public synchronized String encode() {
        ListSerializer serializer = new ListSerializer();
        serializer.appendByte(kind);
        serializer.appendString(value);
        return serializer.toString();
    }

    public synchronized void setValue(String value) {
        this.value = value;
    }

    /**
     * Expects the kind-then-value order that encode writes. Byte.valueOf throws
     * NumberFormatException when the first item is not a byte in -128..127.
     */
    public ByteStringEntry(String encoded) {
        Iterator<String> iterator = ListSerializer.parseIterator(encoded);
        kind = Byte.valueOf(iterator.next());
        value = iterator.next();
    }
}
