/*
 * Keeps one process-wide map from token to playable entry. Every accessor is synchronized on the
 * class, so reads, writes, removals and clears from different threads do not interleave.
 */
package app.chat.menu;

import app.media.ComparablePlayable;
import app.token.Token;

import java.util.HashMap;
import java.util.Map;

public class ChatCache {
    public static Map<Token, ComparablePlayable> entries;

    static {
        entries = new HashMap<Token, ComparablePlayable>();
    }

    public static synchronized ComparablePlayable getEntry(Token token) {
        return entries.get(token);
    }

    /**
     * Returns the entry previously stored under the token, or null if there was none.
     */
    public static synchronized ComparablePlayable putEntry(Token token, ComparablePlayable comparablePlayable) {
        return entries.put(token, comparablePlayable);
    }

    public static synchronized void removeEntry(Token token) {
        entries.remove(token);
    }

    public static synchronized void clearAll() {
        entries.clear();
    }
}
