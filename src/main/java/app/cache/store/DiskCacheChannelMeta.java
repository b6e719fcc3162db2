/*
 * Stores one long per contact on disk under the contact id's string, fronted by a 100-entry
 * in-memory map that drops the oldest inserted key. getMeta fills that map from disk on a miss,
 * and putMeta writes disk before memory.
 */
package app.cache.store;

import app.cache.base.BaseDiskCache;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import java.util.LinkedHashMap;
import java.util.Map;

// Disk cache for a long metadata value per channel.
public class DiskCacheChannelMeta extends BaseDiskCache {
    public Map<Token, Long> metaCache = new LinkedHashMap<Token, Long>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<Token, Long> entry) {
            return metaCache.size() > 100;
        }
    };

    public void putMeta(Token contactId, long meta) {
        PacketBuilder b = new PacketBuilder();
        b.appendLong(meta);
        writeBytes(contactId.toString(), b.toBytes());
        metaCache.put(contactId, meta);
    }

    /**
     * Returns -1 both when nothing is stored and when reading fails. A stored value of -1
     * therefore cannot be told apart from absence.
     */
    public long getMeta(Token contactId) {
        try {
            Long metaLong = metaCache.get(contactId);
            if (metaLong == null) {
                byte[] metaBytes = readBytes(contactId.toString());
                if (metaBytes != null) {
                    metaLong = ActivityLauncher.readBuffer(metaBytes).readLong();
                    metaCache.put(contactId, metaLong);
                } else {
                    return -1L;
                }
            }
            return metaLong;
        } catch (Exception ec) {
            AppLogger.logError(ec, "DiskCacheChannelMeta.get failed");
        }
        return -1L;
    }
}
