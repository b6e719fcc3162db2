/*
 * PlayableItem subtype declaring nothing further; implementors provide the four PlayableItem
 * queries.
 */
package app.media;

public interface SelectableItem extends PlayableItem {

}
