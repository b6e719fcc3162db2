/*
 * Loads and stores byte arrays through BaseDiskCache, adding one fixed prefix to every key.
 */
package app.cache.store;

import app.cache.base.BaseDiskCache;

public class ByteCache extends BaseDiskCache {

    public void store(String key, byte[] value) {
        writeBytes("c526" + key, value);
    }

    public byte[] load(String key) {
        return readBytes("c526" + key);
    }
}
