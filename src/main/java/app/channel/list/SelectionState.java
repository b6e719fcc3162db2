/*
 * Holds a token set, kept as the same set passed in, and a mutable item list that starts null and
 * is not set by the constructor.
 */
package app.channel.list;

import app.library.tree.SearchableItem;
import app.token.Token;

import java.util.HashSet;
import java.util.List;

public class SelectionState {
    public final HashSet<Token> keys;
    public List<SearchableItem> items;

    public SelectionState(HashSet<Token> initialState) {
        keys = initialState;
    }
}
