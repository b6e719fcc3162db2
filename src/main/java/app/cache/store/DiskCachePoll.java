/*
 * Caches PollState objects serialized to disk under "p526_" plus an id, fronted by a 100-entry
 * in-memory map that evicts the oldest inserted key. getPoll tries memory, then disk, and caches
 * what it deserializes. putPoll writes disk first, then memory.
 */
package app.cache.store;

import app.cache.base.BaseDiskCache;
import app.binary.PacketBuilder;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import java.util.LinkedHashMap;
import java.util.Map;

// Disk cache for polls, keyed by poll id.
public class DiskCachePoll extends BaseDiskCache {
    public Map<Token, PollStateView> pollCache = new LinkedHashMap<Token, PollStateView>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<Token, PollStateView> entry) {
            return pollCache.size() > 100;
        }
    };

    /**
     * A missing file and any read or deserialization failure both return null; failures are
     * logged.
     */
    public PollStateView getPoll(Token pollId) {
        try {
            PollStateView tmpPoll = pollCache.get(pollId);
            if (tmpPoll != null) {
                return tmpPoll;
            }
            byte[] fileBytes = readBytes("p526_" + pollId.toString());
            if (fileBytes != null) {
                PollState loadedPoll = PollState.deserialize(ActivityLauncher.readBuffer(fileBytes));
                pollCache.put(loadedPoll.getCreatorId(), loadedPoll);
                return loadedPoll;
            } else {
                return null;
            }
        } catch (Exception ec) {
            AppLogger.logError(ec, "DiskCachePoll.getPoll failed");
            return null;
        }
    }

    public void putPoll(PollState tmpPoll) {
        // serialize() must yield a PacketBuilder or this cast throws before anything is written.
        PacketBuilder builder = (PacketBuilder) tmpPoll.serialize();
        byte[] pollBytes = builder.toBytes();
        writeBytes("p526_" + tmpPoll.getCreatorId().toString(), pollBytes);
        pollCache.put(tmpPoll.getCreatorId(), tmpPoll);
    }
}
