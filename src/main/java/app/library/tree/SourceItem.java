/*
 * Row for one token. Its id comes from ItemIds.idFor, so separate instances for equal tokens share
 * an id and collapse to one entry in an ItemSet. It is the one item type here that reports itself
 * current.
 */
package app.library.tree;

import app.token.Token;

public class SourceItem implements SourcedItem {

  public long id;
  final public Token source;

  public SourceItem(Token source) {
    this.source = source;
    id = ItemIds.idFor(source);
  }

  @Override
  public long getItemId() {
    return id;
  }

  public boolean isHeader() {
    return false;
  }

  public boolean isCurrent() {
    return true;
  }

  public boolean isExpandable() {
    return false;
  }

  @Override
  public boolean isSearchable() {
    return false;
  }

  public Token getSource() {
    return source;
  }
}
