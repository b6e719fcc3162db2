/*
 * Holds an immutable pair of optional strings, converts it to and from comma-separated text, and
 * can turn either half into a color. Parsed text with no leading or trailing comma goes through
 * intern, which reuses an equal pair from a shared, bounded cache. Equality and hashing both
 * compare the two halves in order, with null allowed on either side.
 */
package app.table.cell;

import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import app.util.Utils;
import java.util.LinkedHashMap;
import java.util.Map;

public class CellPair {
    public final String first;
    public final String second;

    /**
     * Insertion-ordered map capped at 50 entries: adding a 51st evicts the oldest inserted pair,
     * however recently it was looked up.
     */
    public static Map<CellPair, CellPair> CACHE = new LinkedHashMap<CellPair, CellPair>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<CellPair, CellPair> eldest) {
            return size() > 50;
        }
    };

    public CellPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public int secondColor(int def) {
        return second != null ? ActivityLauncher.jsonLogger.parseColor(second) : def;
    }

    public int firstColor(int def) {
        return first != null ? ActivityLauncher.jsonLogger.parseColor(first) : def;
    }

    @Override
    public boolean equals(Object o) {
        CellPair pair2 = (CellPair) o;
        return Utils.equalsSafe(first, pair2.first) && Utils.equalsSafe(second, pair2.second);
    }

    @Override
    public int hashCode() {
        // Null halves hash as 0. ("a", null) and (null, "a") hash differently because only the
        // second half is multiplied by 13.
        return (first == null ? 0 : first.hashCode()) + 13 * (second == null ? 0 : second.hashCode());
    }

    public String toText() {
        // Inverse of parse: (null, null) gives ",", (null, "b") gives ",b", ("a", null) gives "a"
        // and ("a", "b") gives "a,b".
        return first == null
            ? second == null ? "," : (',' + second)
            : second == null ? first : (first + ',' + second);
    }

    public static CellPair parse(String text) {
        text = text.trim();
        if (text.equals(",")) {
            return new CellPair(null, null);
        }
        else if (text.startsWith(",")) {
            return new CellPair(null, text.substring(1));
        }
        else if (text.endsWith(",")) {
            return new CellPair(text.substring(0, text.length() - 1), null);
        }
        else {
            // Only the first two pieces are kept, so "a,b,c" becomes ("a", "b"). Text with no
            // comma, such as "a", becomes ("a", null).
            String[] parts = TextUtils2.splitTrimmed(text, ",");
            return intern(
                parts.length > 0 ? parts[0] : null,
                parts.length > 1 ? parts[1] : null
            );
        }
    }

    /**
     * Synchronized so that lookup and insertion act as one step for concurrent callers. The
     * returned instance may be shared, and both its fields are final.
     */
    public synchronized static CellPair intern(String first, String second) {
        CellPair pair = new CellPair(first, second);
        CellPair existingPair = CACHE.get(pair);
        if (existingPair == null) {
            CACHE.put(pair, pair);
            return pair;
        }
        else {
            return existingPair;
        }
    }
}
