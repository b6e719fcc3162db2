/*
 * Header row for one custodian. Its id is placed in the idFromLong range so it stays apart from
 * sequential source ids. Ordering, hashing and equality use the name and key, never the id.
 */
package app.library.tree;

import app.model.ref.Version;
import app.token.Token;

public class ItemEntry implements SourcedItem,Comparable {

  public final String name;
  public final Version key;
  public final long id;

  public ItemEntry(int custodianId, String name, Version key) {
    this.id = ItemIds.idFromLong(custodianId);
    this.name = name;
    this.key = key;
  }

  @Override
  public long getItemId() {
    return id;
  }

  @Override
  public boolean isHeader() {
    return true;
  }

  @Override
  public boolean isCurrent() {
    return false;
  }

  @Override
  public boolean isExpandable() {
    return false;
  }

  @Override
  public boolean isSearchable() {
    return false;
  }

  @Override
  public Token getSource() {
    // Items of this type therefore cannot go through ItemSet.toSources.
    throw new UnsupportedOperationException();
  }

  @Override
  public int compareTo(Object b0) {
    // Sorts by name first; the key only breaks ties between equal names.
    ItemEntry b = (ItemEntry) b0;
    int c = name.compareTo(b.name);
    if (c == 0)
      c = key.compareTo(b.key);
    return c;
  }

  @Override
  public int hashCode() {
    return name.hashCode() + 31 * key.hashCode();
  }

  @Override
  public boolean equals(Object b0) {
    // The argument is cast unchecked, so comparing against anything other than an ItemEntry throws
    // ClassCastException.
    ItemEntry b = (ItemEntry) b0;
    return key.equals(b.key) && name.equals(b.name);
  }

}
