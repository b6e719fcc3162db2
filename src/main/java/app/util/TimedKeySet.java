/*
 * Maps each token to a long in a LinkedHashMap under the instance lock. get reports absent keys as
 * -1, and keys gives a snapshot that stays valid while puts continue.
 */
package app.util;

import app.token.Token;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Chats with the row id last recorded for each, in the order they were first recorded; a status
 * update collects here the rows it changed so the screens can be refreshed afterwards.
 */
public class TimedKeySet {
    public final Map<Token, Long> entries = new LinkedHashMap<>();

    public synchronized void put(Token key, long value) {
        // Putting a key that is present replaces its value but keeps its place, because
        // LinkedHashMap orders by first insertion.
        entries.put(key, value);
    }

    public synchronized long get(Token key) {
        Long value = entries.get(key);
        // -1 stands for a key that was never put.
        return value == null ? -1L : value;
    }

    public synchronized Set<Token> keys() {
        return new java.util.LinkedHashSet<>(entries.keySet());
    }
}
