/*
 * Item that can report the token it was made from.
 */
package app.library.tree;

import app.token.Token;

public interface SourcedItem extends Item {

  Token getSource();
}
