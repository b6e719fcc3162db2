/*
 * Pairs an item with a label for text search and sorting. FilterNode splits a query into lowercase
 * terms and keeps items whose label contains every term. Ids and sources come from the wrapped
 * item.
 */
package app.library.tree;

import app.token.Token;
import app.util.TextUtils2;
import app.util.Utils;

public class SearchableItem implements Item, Comparable {

  public final Item item;
  public String label;
  public String[] terms;

  public SearchableItem(long itemId, String text) {
    item = new LongIdItem(itemId);
    label = text;
  }

  public SearchableItem(Item item, String text) {
    this.item = item;
    label = text;
  }

  public static String[] splitTerms(String query) {
    // The separator set handed over is comma, plus and space.
    return TextUtils2.splitTrimmed(query, ",+ ");
  }

  /**
   * Terms must already be lowercase, and an empty array matches any non-null label. Example:
   * "Summer Trip" matches ["sum", "trip"].
   */
  public boolean matchesTerms(String[] terms) {

    if (label == null)
      return false;

    for (String term : terms) {
      if (!label.toLowerCase().contains(term))
        return false;
    }
    return true;
  }

  public int compareTo(Object b0) {
    SearchableItem b = (SearchableItem) b0;
    return Utils.compareStringsIgnoreCase(label, b.label);
  }

  @Override
  public boolean isHeader() {
    return false;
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
    return true;
  }

  @Override
  public long getItemId() {
    return item.getItemId();
  }

  public String getInitial() {
    // This field caches the label's own terms, computed once, so later label changes are not seen.
    if (terms == null) {
      terms = splitTerms(label.toLowerCase());
    }
    for (String term : terms) {
      if (term.length() > 0) {
        return String.valueOf(term.charAt(0)).toUpperCase();
      }
    }
    // Returned when the label yields no non-empty term.
    return "!";
  }

  public Token getSource() {
    // Throws ClassCastException for items built from a bare id, since LongIdItem is not a
    // SourcedItem.
    return ((SourcedItem) item).getSource();
  }

  public static class LongIdItem implements Item {

    public long id;

    public LongIdItem(long id) {
      this.id = id;
    }

    @Override
    public long getItemId() {
      return id;
    }

    @Override
    public boolean isHeader() {
      return false;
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
  }
}
