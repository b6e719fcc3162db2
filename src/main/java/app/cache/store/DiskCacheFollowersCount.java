/*
 * Keeps one long count per channel on disk under the channel id's string, fronted by an in-memory
 * map of at most 100 entries that drops the oldest inserted key. Reads fall back to disk and cache
 * what they find. ensureCount queues a call when memory has no count.
 */
package app.cache.store;

import app.cache.base.BaseDiskCache;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.sync.request.RpcManager;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import java.util.LinkedHashMap;
import java.util.Map;

// Cache/request helper for follower counts on channels.
public class DiskCacheFollowersCount extends BaseDiskCache {
    public Map<Token, Long> countCache = new LinkedHashMap<Token, Long>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<Token, Long> entry) {
            return countCache.size() > 100;
        }
    };

    public void putCount(Token channelId, long count) {
        PacketBuilder b = new PacketBuilder();
        b.appendLong(count);
        writeBytes(channelId.toString(), b.toBytes());
        countCache.put(channelId, count);
    }

    /**
     * -1 stands both for nothing stored and for a read failure.
     */
    public long getCount(Token channelId) {
        try {
            Long countLong = countCache.get(channelId);
            if (countLong == null) {
                byte[] countBytes = readBytes(channelId.toString());
                if (countBytes != null) {
                    countLong = ActivityLauncher.readBuffer(countBytes).readLong();
                    countCache.put(channelId, countLong);
                } else {
                    return -1L;
                }
            }
            return countLong;
        } catch (Exception ec) {
            AppLogger.logError(ec, "DiskCacheFollowersCount.get failed");
        }
        return -1L;
    }

    public void ensureCount(Token channelId) {
        // Checks only memory, so a count held only on disk still triggers the queued call, each
        // time with a freshly allocated id.
        if (!countCache.containsKey(channelId)) {
            ActivityLauncher.queueDeleteMessage(RpcManager.allocateId(), channelId, false);
        }
    }
}
