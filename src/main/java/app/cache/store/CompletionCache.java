/*
 * Records which tokens are completed, where a mark is a disk entry holding the time it was made.
 * isCompleted answers from a memory map and reads the disk only on a map miss. Each map keeps at
 * most 1000 entries and drops the oldest-inserted one once a put would exceed that.
 */
package app.cache.store;

import app.binary.PacketBuilder;
import app.cache.base.BaseDiskCache;
import app.token.Token;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompletionCache extends BaseDiskCache {

    public Map<Token, Boolean> writtenKeys = new LinkedHashMap<Token, Boolean>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<Token, Boolean> eldest) {
            return size() > 1000;
        }
    };
    public Map<Token, Boolean> completedKeys = new LinkedHashMap<Token, Boolean>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<Token, Boolean> eldest) {
            return size() > 1000;
        }
    };

    /**
     * Every completion entry shares the "cmpl_" prefix plus the token's string form.
     */
    public final String getCacheKey(Token key) {
        return "cmpl_" + key;
    }

    public boolean isCompleted(Token key) {
        Boolean value = completedKeys.get(key);
        // A disk miss is cached as false as well, so later checks skip the disk until
        // markCompleted stores true.
        if (value == null) {
            value = readBytes(getCacheKey(key)) != null;
            completedKeys.put(key, value);
        }
        return value;
    }


    /**
     * Writes under getCacheKey(key) and updates both writtenKeys and completedKeys, so
     * isCompleted sees this mark.
     */
    public void markCompleted(Token key) {
        final PacketBuilder gp = new PacketBuilder();
        gp.appendLong(System.currentTimeMillis());
        writeBytes(getCacheKey(key), gp.toBytes());
        writtenKeys.put(key, true);
        completedKeys.put(key, true);
    }
}
