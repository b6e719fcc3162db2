/*
 * On each removed key, deletes the file that the sync service's attachment cache maps that key to.
 */
package app.cache.store;

import app.sync2.SyncService;
import app.cache.base.DiskLruCache;

public class CacheEntryRemover implements DiskLruCache.Options {

    public void onEntryRemoved(String key) {
        SyncService.INSTANCE.attachmentCache.tnProfFile(key).delete();
    }

    public CacheEntryRemover(DefaultCache cache) {
    }
}
