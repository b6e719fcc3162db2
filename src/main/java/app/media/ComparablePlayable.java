/*
 * Combines PlayableItem with Comparable, so implementations order against each other through
 * compareTo.
 */
package app.media;

public interface ComparablePlayable extends PlayableItem, Comparable<ComparablePlayable> {
}
