/*
 * Writes each string's UTF-8 bytes to disk under the given key, keeping no in-memory copy.
 */
package app.cache.store;

import app.cache.base.BaseDiskCache;
import app.util.TextUtils2;

// Disk cache for string values.
public class DiskCacheChannelString extends BaseDiskCache {

    public void putString(String key, String value) {
        writeBytes(key, TextUtils2.utf8Bytes(value));
    }
}
