/*
 * Marker interface that adds no members to ItemSource; types implement it to tag themselves.
 */
package app.sync.model;

import app.model.ItemSource;

public interface Tagged extends ItemSource {
}
