package app.util;

/**
 * Mutable pair whose equality and hash cover both members and handle nulls. toString gives
 * first=second.
 */
public class Pair<K, V> {
    public K first;
    public V second;

    public Pair(K first, V second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Pair matches, whatever its type parameters.
        if (obj instanceof Pair) {
            Pair pair = (Pair) obj;
            return Utils.equalsSafe(first, pair.first) && Utils.equalsSafe(second, pair.second);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Utils.hashAll(first, second);
    }

    @Override
    public String toString() {
        return first + "=" + second;
    }
}
