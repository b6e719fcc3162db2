/*
 * Keeps tokens in one array that is replaced, rather than grown, on every add or remove.
 * Subclasses supply only indexOf and insertionPoint, and the base calls them while holding the
 * set's lock, so their ordering rule is applied in one place. All public methods lock the same
 * instance, so a lookup and the insert that follows it cannot interleave with another thread's
 * change.
 */
package app.util;

import app.token.Token;

import java.util.Arrays;

/**
 * A small set of tokens kept in an array; the subclasses decide the order (sorted, or the order of
 * insertion). Null tokens are not stored.
 */
public abstract class ArraySetBase<T extends Token> {
    /**
     * Each change replaces this with the array ArrayUtils returns; toArray hands out a copy
     * instead of this array.
     */
    public Token[] items = new Token[0];

    /**
     * The index of the token, or a negative number when it is not in the set.
     */
    public abstract int indexOf(Token token);

    /**
     * Where a new token goes; only called for tokens not in the set.
     */
    public abstract int insertionPoint(Token token);

    public synchronized boolean add(T token) {
        // Null and duplicate tokens are refused with false, which also keeps insertionPoint's rule
        // that it only sees absent tokens.
        if (token == null || indexOf(token) >= 0) {
            return false;
        }
        items = ArrayUtils.insertElement(items, insertionPoint(token), token);
        return true;
    }

    /**
     * Adds every token of the array; a null array adds nothing.
     */
    @SuppressWarnings("unchecked")
    public synchronized void addAll(Token[] tokens) {
        if (tokens == null) {
            return;
        }
        for (Token token : tokens) {
            // The cast is unchecked: generic types are erased, so a token of another Token subtype
            // is stored without a runtime check.
            add((T) token);
        }
    }

    public synchronized boolean remove(Token token) {
        // A null token becomes -1, so indexOf is never called with null.
        int index = token == null ? -1 : indexOf(token);
        if (index < 0) {
            return false;
        }
        items = ArrayUtils.removeElementAt(items, index);
        return true;
    }

    public synchronized boolean contains(Token token) {
        return token != null && indexOf(token) >= 0;
    }

    public synchronized int size() {
        return items.length;
    }

    /**
     * A copy of the tokens in the set's order.
     */
    public synchronized Token[] toArray() {
        return Arrays.copyOf(items, items.length);
    }
}
