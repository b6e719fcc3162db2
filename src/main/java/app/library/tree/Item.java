/*
 * Common row contract: a stable id plus flags that containers and filters branch on.
 */
package app.library.tree;

public interface Item {
  long getItemId();

  boolean isHeader();

  boolean isCurrent();

  boolean isExpandable();

  boolean isSearchable();
}
