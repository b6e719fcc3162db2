/*
 * Collects refresh events for media message types, grouping each event's chat token and message id
 * under a key built from its mark and type, with groups kept in insertion order. Each PendingJids
 * group holds two parallel arrays that must stay the same length. A group can broadcast a refresh
 * for every pair, drop pairs whose stored flags fail a check, or write one status to all pairs.
 * Constructing a buffer passes the session id to a RateLimiter shared by every EventBuffer.
 */
package app.chat.store;

import app.presence.state.BroadcastSender;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.util.ArrayUtils;
import contact.ProtocolMarker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventBuffer {

    public static RateLimiter rateLimiter = new RateLimiter();
    public List<ProtocolMarker> items;
    public Map<BufferKey, PendingJids> entries;

    public static class BufferKey {
        public final String name, nameKey;
        public final byte type;

        public BufferKey(String name, byte type) {
            this.name = name;
            this.type = type;
            // Equality and hashing use nameKey rather than name, so a null mark gets a generated
            // id instead of making equals and hashCode throw.
            this.nameKey = name == null ? AndroidUtils.generateRandomId() : name;
        }

        @Override
        public boolean equals(Object aObj) {
            BufferKey key = (BufferKey) aObj;
            return this.type == key.type && this.nameKey.equals(key.nameKey);
        }

        @Override
        public int hashCode() {
            int code = nameKey.hashCode();
            return code * 31 + type;
        }

    };

    public static class PendingJids {
        public PendingJids(Token jid, long id) {
            this.jids = new Token[] { jid };
            this.ids = new long[] { id };
        }

        public Token[] jids;
        public long[] ids;

        public void publish() {
            int i = 0;
            BroadcastSender sender = SyncService.INSTANCE.loadTracker;
            while (i < this.jids.length) {
                sender.broadcastMessageRefresh(this.jids[i], this.ids[i]);
                ++i;
            }
        }

        /**
         * Walks from the last index down, so removing index i never shifts a pair not yet visited.
         * A pair stays only if its loaded flags exist and their first byte is 1 or 2. Example: ids
         * [5, 6, 7] with index 1 removed become [5, 7]. Returns true if any pair stayed.
         */
        public boolean removeUnsupported() {
            int i;
            DbMessageCentral t = SyncService.INSTANCE.messages;
            boolean zOK = false;
            for (i = this.jids.length - 1; i >= 0; --i) {
                byte[] flags = t.loadFlags(jids[i], ids[i]);
                if (flags != null && (flags[0] == 1 || flags[0] == 2)) {
                    zOK = true;
                    continue;
                }

                this.jids = ArrayUtils.removeElementAt(this.jids, i);
                long[] old = this.ids;
                long[] copy = new long[old.length - 1];
                System.arraycopy(old, 0, copy, 0, i);
                System.arraycopy(old, i + 1, copy, i, copy.length - i);
                this.ids = copy;
            }
            return zOK;
        }

        public void updateAll(byte attachState, byte state) {
            DbMessageCentral messageCenter = SyncService.INSTANCE.messages;
            for (int i = 0; i < jids.length; i++) {
                messageCenter.updateStatus(jids[i], ids[i], attachState, state);
            }
        }
    }

    public EventBuffer(String xid) {
        rateLimiter.checkSession(xid);
    }

    public void addEvent(byte type, String mark, Token jid, long id) {
        // Events of non-media types are dropped, and the map is created only on the first kept
        // event.
        if (!SyncConstants.isMediaType(type)) {
            return;
        }

        if (entries == null) {
            entries = new LinkedHashMap<>(4);
        }

        BufferKey key = new BufferKey(mark, type);
        PendingJids jidList = entries.get(key);
        if (jidList == null) {
            entries.put(key, new PendingJids(jid, id));
        }
        else {
            jidList.jids = ArrayUtils.appendElement(jidList.jids, jid);
            jidList.ids = ArrayUtils.insertLong(jidList.ids, jidList.ids.length, id);
        }
    }

}
