/*
 * Runs one deferred disk write: it takes the cache's write lock, writes the entry, then removes
 * the memory copy only when that copy is still this very array (reference equality, not content).
 */
package app.cache.base;

/**
 * Writes one value to the disk cache off the caller's thread. Until it has run, readers get the
 * value from the memory copy; afterwards the memory copy is dropped unless a newer write replaced
 * it meanwhile.
 */
public class DiskWriteTask implements Runnable {
    public final DiskCache cache;
    public final String key;
    public final byte[] value;

    public DiskWriteTask(DiskCache cache, String key, byte[] value) {
        this.cache = cache;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            cache.lock.writeLock().lock();
            // A null journal skips the write, and the finally still releases the lock.
            if (cache.journal == null) {
                return;
            }
            cache.writeEntry(key, value);
            if (cache.memoryCache.get(key) == value) {
                cache.memoryCache.remove(key);
            }
        } finally {
            cache.lock.writeLock().unlock();
        }
    }
}
