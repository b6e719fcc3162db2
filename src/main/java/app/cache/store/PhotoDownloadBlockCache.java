/*
 * Marks group and file pairs as blocked with one-byte entries. In the key, each run of characters
 * other than letters, digits, underscore and dot becomes one underscore, so "a b" and "c/d" give
 * "a_b.c_d".
 */
package app.cache.store;

import app.cache.base.BaseDiskCache;
import app.ui.AppLogger;

public class PhotoDownloadBlockCache extends BaseDiskCache {

    public void markBlocked(String group, String file) {
        String key = group + "." + file;
        key = key.replaceAll("[^a-zA-Z0-9_.]+", "_");
        writeBytes(key, new byte[1]);
    }

    public boolean isBlocked(String group, String file) {
        try {
            String key = group + "." + file;
            key = key.replaceAll("[^a-zA-Z0-9_.]+", "_");
            return readBytes(key) != null;
        } catch (Exception e) {
            AppLogger.logError(e, "DiskCacheProfilePhotoDownloadBlock.isBlocked failed");
            return true;
        }
    }
}
