/*
 * Holds message records and per-token timestamps in memory. Each is saved by rewriting its own
 * whole file, "Key" or "ps". removeKeys drops the given tokens from the timestamp map and rewrites
 * that file only if at least one token was present.
 */
package app.cache.store;

import app.binary.PacketBuilder;
import app.cache.base.FileCache;
import app.sync.MessageRecord;
import app.token.Token;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UsageCache extends FileCache {

    public Set<MessageRecord> entries = new LinkedHashSet<>();
    public Map<Token, Long> timestamps = new LinkedHashMap<>();

    public final void saveKeys(Set<MessageRecord> keys) {
        PacketBuilder buffer = new PacketBuilder();
        // Records are written back to back with no count before them.
        for (MessageRecord entry : keys)
            buffer.appendMessage(entry.encode());
        writeFile("Key", buffer.toBytes());
    }

    public final void saveTimestamps(Map<Token, Long> pairs) {
        PacketBuilder buffer = new PacketBuilder();
        for (Map.Entry<Token, Long> entry : pairs.entrySet()) {
            buffer.appendId(entry.getKey());
            // Each pair is an id followed by its long timestamp, and the file gets no count.
            buffer.appendLong(entry.getValue());
        }
        writeFile("ps", buffer.toBytes());
    }

    public void removeKeys(Token[] keys) {
        Map<Token, Long> map = timestamps;
        if (keys != null) {
            boolean removed = false;
            // Using |= keeps removing the remaining keys after the first hit while still
            // remembering that a hit occurred.
            for (Token key : keys)
                removed |= map.remove(key) != null;
            if (removed)
                saveTimestamps(map);
        }
    }
}
