/*
 * Wraps a DiskCache, which keeps a memory map in front of disk storage and guards it with a
 * read/write lock, behind open, read, write and close operations that the keyed stores in this
 * package build on. open must run before any read or write, because those dereference diskCache
 * without a null check. Writes reach memory at once and disk through the cache's executor, while
 * reads try memory and then disk. After close has nulled the journal, reads return null and writes
 * are dropped.
 */
package app.cache.base;

import app.storage.MediaFileStore;
import app.ui.AppLogger;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.IOException;

public abstract class BaseDiskCache {

    public volatile DiskCache diskCache;

    public void open(String name, long size, DiskLruCache.Options callback) {
        File root = MediaFileStore.getFilesDirectory();
        final File directory = new File(root, name);
        FileUtils.touchFile(directory, null);
        DiskCache lruCache = new DiskCache(directory, 1, size, callback);
        diskCache = lruCache;

    }

    /**
     * Stores a one-byte value so that readBytes returns non-null for the key, because a
     * zero-length value would read as a miss.
     */
    public void touch(String key) {
        writeBytes(key, new byte[1]);
    }

    public byte[] readBytes(String key) {
        DiskCache lruCache = this.diskCache;
        byte[] bytes;
        // Once close has run, journal is null and every read misses.
        if (lruCache.journal == null) {
            bytes = null;
        } else {
            try {
                lruCache.lock.readLock().lock();
                // memory first, then the disk
                bytes = lruCache.memoryCache.get(key);
                if (bytes == null) {
                    bytes = lruCache.get(key);
                }
            } finally {
                lruCache.lock.readLock().unlock();
            }
        }
        if (bytes == null)
            return null;
        // A zero-length value counts as absent, the same as a missing key.
        if (bytes.length == 0)
            return null;
        return bytes;
    }

    public void writeBytes(String key, byte[] value) {
        DiskCache lruCache = this.diskCache;
        if (lruCache.journal != null) {
            // The memory put comes first so that a read right after this call sees the value
            // before the executor's disk write has finished.
            lruCache.memoryCache.put(key, value);
            // the disk write runs asynchronously
            lruCache.executor.execute(new DiskWriteTask(lruCache, key, value));
        }
    }

    /**
     * Both null checks make this a no-op before open and on any second call.
     */
    public void close() {
        if (this.diskCache != null) {
            DiskCache lruCache = this.diskCache;
            if (lruCache.journal != null) {
                try {
                    lruCache.lock.writeLock().lock();
                    try {
                        lruCache.journal.delete();
                        FileUtils.deleteWithSuffix(lruCache.directory, (String) null);
                    } catch (IOException e) {
                        AppLogger.logError(e, "Disk LRU cache delete failed");
                    } finally {
                        // This sits in finally so the cache is marked closed and memory is emptied
                        // even when deleting fails.
                        lruCache.journal = null;
                        lruCache.memoryCache.clear();
                    }
                } finally {
                    lruCache.lock.writeLock().unlock();
                }
            }
        }
    }

    /**
     * Joins the two parts with a dot, so "pack1" and "en" become "pack1.en".
     */
    public static String joinKey(String key0, String key1) {
        return StringUtils.concat(key0, ".", key1);
    }

    public void writeBytes(String key0, String key1, byte[] value) {
        String key = joinKey(key0, key1);
        writeBytes(key, value);
    }
}
