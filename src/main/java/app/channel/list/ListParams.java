/*
 * Holds the settings of one list request: an anchor token, optional excluded and included token
 * sets, and an expanded flag. The sets are stored as the same objects that were passed in.
 */
package app.channel.list;

import app.token.Token;

import java.util.Set;

public class ListParams {
    public final Token anchor;
    public final Set<Token> excluded;
    public final Set<Token> included;
    public final boolean expanded;

    public ListParams(Token anchor, Set<Token> excluded, Set<Token> included, boolean expanded) {
        this.anchor = anchor;
        this.excluded = excluded;
        this.included = included;
        this.expanded = expanded;
    }
}
