/*
 * Orders tokens by keeping the array sorted and finding them by binary search; ArraySetBase does
 * the locking and the array changes.
 */
package app.util;

import app.token.Token;

/**
 * A token set kept in token order, looked up by binary search.
 */
public class SortedArraySet<T extends Token> extends ArraySetBase<T> {

    public SortedArraySet() {
    }

    public SortedArraySet(Token[] tokens) {
        addAll(tokens);
    }

    @Override
    public int indexOf(Token token) {
        int index = ArrayUtils.binarySearchElement(items, token, true);
        return index;
    }

    @Override
    public int insertionPoint(Token token) {
        // A miss is encoded as -(point) - 1, so a search result of -3 inserts at index 2. add
        // calls this only for absent tokens, so a found index never reaches this line.
        return -ArrayUtils.binarySearchElement(items, token, true) - 1;
    }
}
