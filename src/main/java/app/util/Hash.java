/*
 * Folds a string into an int with a seeded polynomial, so equal inputs always give the same
 * number, and prints such numbers in decimal.
 */
package app.util;

/**
 * Small, stable string hash used to spread file ids over server shards. The same text and seed
 * always give the same value, on every device and run.
 */
public class Hash {

    /**
     * Polynomial hash of the UTF-16 chars, started from the seed. A null text hashes like "".
     */
    public static int of(String text, int seed) {
        int hash = seed;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                // Int arithmetic wraps on overflow, so long texts can give negative results. For
                // example, ("ab", 0) gives 31*97 + 98 = 3105, the same as "ab".hashCode(). A null
                // or empty text returns the seed.
                hash = 31 * hash + text.charAt(i);
            }
        }
        return hash;
    }

    /**
     * The shard number as it appears in a host label, e.g. 7 gives "7" for "media7".
     */
    public static String encode(int value) {
        // Plain decimal, so a negative value keeps its minus sign.
        return Integer.toString(value);
    }
}
