/*
 * Keeps a small set of byte-kind/string entries in an array and round-trips it through
 * ListSerializer text. putValue keeps at most one entry per kind by updating a match in place.
 * encode writes each entry as its kind followed by its value. decode clears the map and feeds each
 * pair back through putValue, so a kind repeated in the text ends up with its last value. The
 * methods that read or replace the array are synchronized on the map.
 */
package app.util;

import contact.ListSerializer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ByteStringMap {
    public static ByteStringEntry[] EMPTY = new ByteStringEntry[0];
    public ByteStringEntry[] entries;
    public ByteStringMap() {
        this.entries = EMPTY;
    }
    public synchronized ByteStringEntry getEntry(int index) {
        return this.entries[index];
    }

    public synchronized boolean containsKind(byte kind) {
        for (ByteStringEntry entry : this.entries) {
            if(entry.kind == kind) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasEntries() {
        return this.entries.length > 0;
    }

    public synchronized int size() {
        return this.entries.length;
    }

    /**
     * The list is fixed-size and backed by the array held at call time.
     */
    public synchronized List<ByteStringEntry> toList() {
        return Arrays.asList(this.entries);
    }

    /**
     * Removes only the first entry whose kind matches and returns true, or returns false when no
     * entry matched.
     */
    public synchronized boolean removeKind(byte kind) {
        for(int i = 0 ; i < this.entries.length; i++) {
            if(this.entries[i].kind == kind) {
                this.entries = ArrayUtils.removeElementAt(this.entries, i);
                return true;
            }
        }
        return false;
    }
    public ByteStringMap(String encoded) {
        decode(encoded);
    }
    /**
     * Returns null both when the kind is absent and when its stored value is null.
     */
    public synchronized String getValueFor(byte kind) {
        for(ByteStringEntry entry : entries) {
            if (entry.kind ==kind) {
                return entry.getValue();
            }
        }
        return null;
    }
    public synchronized String encode() {
        ListSerializer serializer = new ListSerializer();
        for (ByteStringEntry entry : entries) {
            serializer.appendByte(entry.kind);
            serializer.appendString(entry.getValue());
        }
        return serializer.toString();
    }
    public synchronized void putValue(byte kind, String value) {
        for(ByteStringEntry entry : entries) {
            if (entry.kind ==kind) {
                entry.setValue(value);
                return;
            }
        }
        this.entries = ArrayUtils.appendObject(this.entries, new ByteStringEntry(kind, value));
    }

    /**
     * Entries are reset before parsing, so old contents never mix with the decoded ones. Null or
     * blank input leaves the map empty.
     */
    public synchronized void decode(String encoded) {
        entries = EMPTY;
        if (encoded != null) {
            encoded = encoded.trim();
            if (encoded.length() > 0) {
                Iterator<String> iterator = ListSerializer.parseIterator(encoded);
                while (iterator.hasNext()) {
                    byte kind = Byte.parseByte(iterator.next());
                    String value = iterator.next();
                    putValue(kind, value);
                }
            }
        }
    }
}
