/*
 * Wraps the key text so that equality and hashing go by that text alone, with null tolerated
 * through Utils, which lets keys work in hash maps and sets.
 */
package app.form.field;

import app.util.Utils;

/**
 * Reference to a stored record (an image or file) by its encoded key text.
 */
public class RecordKey {
    public final String value;

    public RecordKey(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RecordKey && Utils.equalsSafe(((RecordKey) obj).value, value);
    }

    @Override
    public int hashCode() {
        return Utils.hashCodeSafe(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
