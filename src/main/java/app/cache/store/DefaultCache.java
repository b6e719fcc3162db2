/*
 * Adds nothing to BaseDiskCache and serves as a plain keyed byte store.
 */
package app.cache.store;

import app.cache.base.BaseDiskCache;

public class DefaultCache extends BaseDiskCache {
}
