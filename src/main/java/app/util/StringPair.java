package app.util;

/**
 * Immutable pair of strings ordered by first and then by second, with null sorting before any
 * string.
 */
public class StringPair implements Comparable {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int compareTo(Object another) {
        // Expects a StringPair; the unchecked cast throws ClassCastException otherwise.
        StringPair pair = (StringPair) another;
        int rv = Utils.compareStrings(first, pair.first);
        return rv == 0 ? Utils.compareStrings(second, pair.second) : rv;
    }

    @Override
    public boolean equals(Object o) {
        StringPair pair = (StringPair) o;
        return Utils.equalsSafe(first, pair.first) && Utils.equalsSafe(second, pair.second);
    }

    @Override
    public int hashCode() {
        // Nulls contribute 0, first weighs 1 and second 13, so a pair of two nulls hashes to 0.
        return (first == null ? 0 : first.hashCode()) + 13 * (second == null ? 0 : second.hashCode());
    }
}
