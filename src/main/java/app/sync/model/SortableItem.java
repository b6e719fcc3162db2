/*
 * Marker interface that lets instances be ordered against other SortableItem values through
 * Comparable.
 */
package app.sync.model;

public interface SortableItem extends Comparable<SortableItem> {
}
