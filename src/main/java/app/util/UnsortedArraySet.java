/*
 * Orders tokens by arrival: lookup is a linear scan and new tokens go to the end; ArraySetBase
 * handles locking and duplicates.
 */
package app.util;

import app.token.Token;

/**
 * A token set kept in the order the tokens were added.
 */
public class UnsortedArraySet<T extends Token> extends ArraySetBase<T> {

    @Override
    public int indexOf(Token token) {
        return ArrayUtils.indexOfElement(items, token);
    }

    @Override
    public int insertionPoint(Token token) {
        // Always the end, so the array stays in the order the tokens were added.
        return items.length;
    }
}
