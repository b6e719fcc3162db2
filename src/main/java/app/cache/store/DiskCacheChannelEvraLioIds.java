/*
 * Keeps one parsed snapshot per channel contact, read first from a static in-memory map and then
 * from disk under the contact id plus "_v2", where putEvraLioIds stores the raw JSON. A second
 * static map holds when each contact was last written or touched in this process. loadEvraLioIds
 * compares that time against a three-minute limit to decide whether to send an
 * AttachmentMenuRequest. fetchEvraLioIds resolves a contact's presence id before asking the shared
 * cache instance.
 */
package app.cache.store;

import app.cache.base.BaseDiskCache;
import app.sync.request.AttachmentMenuRequest;
import app.sync2.SyncService;
import app.sync.model.GroupItem;
import app.notify.contact.ChannelContact;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.Pair;
import app.util.SetMap;
import app.util.TextUtils2;
import app.form.field.RecordKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// Cache for a channel's poll art ids; stale entries trigger a refresh request.
public class DiskCacheChannelEvraLioIds extends BaseDiskCache {

    /**
     * Static, so every instance shares it. removeEldestEntry returns true once size exceeds 10, so
     * the 11th distinct key drops the oldest inserted one. Times live only in memory, so after a
     * restart every snapshot loaded from disk reads as stale.
     */
    public static final Map<Token, Long> updateTimes = new LinkedHashMap<Token, Long>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<Token, Long> entry) {
            return updateTimes.size() > 10;
        }
    };
    /**
     * Has the same 10-entry cap as updateTimes, but the two maps evict independently. A snapshot
     * can outlive its timestamp, which then reads as 0 and counts as stale.
     */
    public static final Map<Token, EvraLioIdsSnapshot> evraLioIdsCache = new LinkedHashMap<Token, EvraLioIdsSnapshot>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<Token, EvraLioIdsSnapshot> entry) {
            return evraLioIdsCache.size() > 10;
        }
    };
    public static final long cacheTtlMillis = TimeUnit.MINUTES.toMillis(3);

    /**
     * The in-memory snapshot is the one passed in, not parsed from the JSON, so a later disk
     * reload only matches it if both carry the same data. Resetting the time holds off refresh
     * requests for cacheTtlMillis.
     */
    public void putEvraLioIds(Token contactId, String evraLioIdsJson, EvraLioIdsSnapshot cacheEntry) {
        PacketBuilder b2 = new PacketBuilder();
        b2.appendString(evraLioIdsJson);
        writeBytes(contactId.toString() + "_v2", b2.toBytes());
        evraLioIdsCache.put(contactId, cacheEntry);
        updateTimes.put(contactId, System.currentTimeMillis());
    }

    public void touchEvraLioIds(Token contactId) {
        updateTimes.put(contactId, System.currentTimeMillis());
    }

    /**
     * Returns null when neither memory nor disk has an entry or reading fails; failures are
     * logged, not thrown. With refresh set, a missing entry always sends a request with time 0,
     * and a present one sends its own UpdateTime only when the recorded write time is past the
     * TTL.
     */
    public final EvraLioIdsSnapshot loadEvraLioIds(Token callerContactId, Token contactId, boolean refresh) {
        EvraLioIdsSnapshot entry = null;
        try {
            entry = evraLioIdsCache.get(callerContactId);
            if (entry == null) {
                byte[] cachedBytes = readBytes(callerContactId.toString() + "_v2");
                if (cachedBytes != null) {
                    String evraLioIdsJson = ActivityLauncher.readBuffer(cachedBytes).readString();
                    entry = new EvraLioIdsSnapshot(evraLioIdsJson);
                    evraLioIdsCache.put(callerContactId, entry);
                }
            }
        } catch (Exception ec) {
            AppLogger.logError(ec, "DiskCacheChannelEvraLioIds.get failed");
        }
        long evraLioIdsUpdateTime = 0;
        if (entry != null) {
            evraLioIdsUpdateTime = entry.updateTime;
        }
        long deltaMillis;
        long cacheUpdateTime = 0;
        Long oldTimeMillis = updateTimes.get(callerContactId);
        if (oldTimeMillis != null) {
            cacheUpdateTime = oldTimeMillis;
        }
        if (refresh) {
            if (entry != null) {
                // Example: written at 10:00 and loaded at 10:02 gives 120000 ms, under 180000, so
                // nothing is sent; at 10:04 it is 240000 and a request goes out. With no recorded
                // time the base is 0, so the limit is always exceeded.
                deltaMillis = System.currentTimeMillis() - cacheUpdateTime;
                if (deltaMillis > cacheTtlMillis) {
                    new AttachmentMenuRequest(callerContactId, contactId, evraLioIdsUpdateTime).send();
                }
            } else {
                new AttachmentMenuRequest(callerContactId, contactId, 0).send();
            }
        }
        return entry;
    }

    /**
     * Loads only when the contact is found and its channel key gives a presence id different from
     * the signed-in user's. channelExists is set true just then and never set false here. A found
     * contact must be a ChannelContact or the cast throws.
     */
    public static EvraLioIdsSnapshot fetchEvraLioIds(Token contactId, AtomicBoolean channelExists, boolean refresh) {
        Token sessionId = ActivityLauncher.getSingleUserId();
        GroupItem group = (GroupItem) SyncService.INSTANCE.contacts.findContact(contactId);
        Token presenceId = null;
        if (group != null) {
            presenceId = ((ChannelContact) group).channelKey.getEnterpriseId();
        }
        if (presenceId != null && !Token.equalsNullSafe(sessionId, presenceId)) {
            if (channelExists != null) {
                channelExists.set(true);
            }
            return SyncService.INSTANCE.cacheManager.evraLioIdsCache.loadEvraLioIds(contactId, presenceId, refresh);
        }
        return null;
    }

    /**
     * PostsUpdateTime holds an array encoded as a string, so it is parsed a second time. Labels,
     * Wallpaper and PluginPrefix become null when absent, and the last two also when empty.
     */
    public static class EvraLioIdsSnapshot {
        public final RecordKey wallpaper;
        public final List<Pair<Token, Long>> evraLioTimes;
        public final SetMap labels;
        public final String pluginPrefix;
        public final long updateTime;

        public EvraLioIdsSnapshot(String evraLioIdsJson) {
            JsonObject json = new JsonObject(evraLioIdsJson);
            String labelsJson = json.getString("Labels", (String) null);
            JsonArray posts = new JsonArray(json.get("PostsUpdateTime").getAsString());
            JsonObject artIdObj;
            Token evraLioId;
            this.evraLioTimes = new ArrayList<>();
            if (posts.size() > 0) {
                for (int i = 0; i < posts.size(); i++) {
                    artIdObj = posts.getObject(i);
                    if (artIdObj != null) {
                        // An id that does not parse is kept as a null token beside its time, so
                        // list entries may hold null keys.
                        evraLioId = Token.parseTokenOrNull(artIdObj.get("EvraLioId").getAsString());
                        long evraLioTime = artIdObj.get("EvraLioTime").getAsLong();
                        this.evraLioTimes.add(new Pair(evraLioId, Long.valueOf(evraLioTime)));
                    }
                }
            }
            // A snapshot without UpdateTime counts as never updated.
            this.updateTime = json.has("UpdateTime") ? json.get("UpdateTime").getAsLong() : 0;
            this.labels = labelsJson == null ? null : new SetMap(labelsJson);
            String wallpaperJson = json.getString("Wallpaper", (String) null);
            this.wallpaper = TextUtils2.isNullOrEmpty(wallpaperJson) ? null : new RecordKey(wallpaperJson);
            String pluginPrefixValue = json.getString("PluginPrefix", (String) null);
            this.pluginPrefix = TextUtils2.isNullOrEmpty(pluginPrefixValue) ? null : pluginPrefixValue;
        }
    }
}
