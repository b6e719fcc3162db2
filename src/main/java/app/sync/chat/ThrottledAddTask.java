/*
 * Requests one contact's data through SyncChatHandler.getSingleSnap, skipping the request when the
 * same contact was asked for less than SyncConstants.MIN_INTERVAL ago; the shared, size-bounded
 * lastRequests map carries the timestamps across all tasks.
 */
package app.sync.chat;

import app.sync.model.SyncConstants;
import app.token.Token;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks for the data of a contact that is not in the contact store, at most once per MIN_INTERVAL
 * for the same contact: the lookups that trigger it run each time a name is shown.
 */
public final class ThrottledAddTask implements Runnable {

    /**
     * When each contact was last asked for; the oldest entries go beyond 500.
     */
    public static final Map<Token, Long> lastRequests = Collections.synchronizedMap(new LinkedHashMap<Token, Long>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Token, Long> eldest) {
            // The map keeps insertion order, and a put on a key already present keeps its old
            // place, so the 501st distinct contact evicts the one first asked for, not the one
            // asked for longest ago.
            return size() > 500;
        }
    });

    public final Token contactId;

    public ThrottledAddTask(Token contactId) {
        this.contactId = contactId;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        Long last = lastRequests.get(this.contactId);
        // A run exactly MIN_INTERVAL after the last one goes ahead; one a millisecond sooner is
        // skipped.
        if (last != null && now - last < SyncConstants.MIN_INTERVAL) {
            return;
        }
        // The time is stored before the request is made, so a request that fails still holds off
        // repeats for the full interval.
        lastRequests.put(this.contactId, now);
        SyncChatHandler.getSingleSnap(this.contactId);
    }
}
