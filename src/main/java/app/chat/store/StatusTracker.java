/*
 * Queues receipt markers for row ids and skips an id the shared RateLimiter saw within 15 seconds.
 * If an id's recorded status changed, the limiter forgets it first, so the marker is queued. The
 * static status map is shared by all trackers and cleared when a constructor sees a new session
 * key.
 */
package app.chat.store;

import contact.ProtocolMarker;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StatusTracker {

    public List<ProtocolMarker> items;
    public static RateLimiter rateLimiter = new RateLimiter();
    public static Map<Long, Byte> statusByRowId = new LinkedHashMap<>();

    public StatusTracker(String xid) {
        if (rateLimiter.checkSession(xid)) {
            synchronized (statusByRowId) {
                statusByRowId.clear();
            }
        }
    }

    public void recordStatus(long rowId, byte status, ProtocolMarker receipt) {
        synchronized (statusByRowId) {
            Byte oldStatus = statusByRowId.put(rowId, status);
            if (oldStatus != null && oldStatus != status) {
                rateLimiter.forget(rowId);
            }
        }

        if (rateLimiter.isReplay(rowId)) {
            return;
        }

        if (items == null) {
            items = new LinkedList<>();
        }
        items.add(receipt);
    }

}
