/*
 * Immutable entry whose equality and hash cover key, source and stamp together, so two entries
 * with the same key differ once either the source or the stamp does.
 */
package app.form.field;

import app.token.Token;
import app.util.Utils;

/**
 * A named entry with the id of its source and the time of its last update.
 */
public class KeyedEntry {
    public final String key;
    public final Token source;
    public final long stamp;

    public KeyedEntry(String key, Token source, long stamp) {
        this.key = key;
        this.source = source;
        this.stamp = stamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyedEntry)) return false;
        KeyedEntry other = (KeyedEntry) obj;
        return Utils.equalsSafe(key, other.key) && Utils.equalsSafe(source, other.source) && stamp == other.stamp;
    }

    @Override
    public int hashCode() {
        return Utils.hashAll(key, source, stamp);
    }

    @Override
    public String toString() {
        // Prints only the key, so entries that differ in source or stamp print alike.
        return key;
    }
}
