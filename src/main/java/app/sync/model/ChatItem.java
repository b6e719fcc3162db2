/*
 * Marker interface that adds no members to SyncItem; types implement it to tag themselves.
 */
package app.sync.model;

public interface ChatItem extends SyncItem {
}
