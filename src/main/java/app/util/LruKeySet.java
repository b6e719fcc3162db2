/*
 * Keeps a bounded recency order of tokens in a LinkedHashSet guarded by the instance lock. add and
 * remove set changed whenever the contents may differ. isChanged and resetChanged let a saver tell
 * whether anything happened since its last reset.
 */
package app.util;

import app.token.Token;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The most recently used tokens, at most capacity of them: adding a token moves it to the end, and
 * the oldest ones drop out. changed tells whether the set differs from what was last saved.
 */
public class LruKeySet {
    public final int capacity;
    public final LinkedHashSet<Token> keys = new LinkedHashSet<>();
    public boolean changed;

    public LruKeySet(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(Token key) {
        if (key == null) {
            return;
        }
        // A LinkedHashSet keeps first-insertion order, so re-adding a key that is present would
        // leave it where it is; removing it first moves it to the newest end.
        keys.remove(key);
        keys.add(key);
        // The iterator's first element is the oldest. For example, capacity 3 holding a, b, c,
        // then add d, leaves b, c, d; with capacity 0 every add leaves the set empty.
        while (keys.size() > capacity) {
            keys.remove(keys.iterator().next());
        }
        // Set even when the key was already the newest, so every non-null add counts as a change.
        changed = true;
    }

    public synchronized boolean contains(Token key) {
        return keys.contains(key);
    }

    public synchronized void remove(Token key) {
        // Removing an absent key leaves changed as it was.
        if (keys.remove(key)) {
            changed = true;
        }
    }

    /**
     * A copy, oldest first.
     */
    public synchronized Set<Token> getKeySet() {
        return new LinkedHashSet<>(keys);
    }

    public synchronized Token[] toArray() {
        // Oldest first, like getKeySet.
        return keys.toArray(new Token[0]);
    }

    public synchronized boolean isChanged() {
        return changed;
    }

    public synchronized void resetChanged() {
        changed = false;
    }
}
