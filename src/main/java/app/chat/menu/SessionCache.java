package app.chat.menu;

import app.token.Token;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps small in-memory caches for the session. Two static maps are wrapped with
 * Collections.synchronizedMap, and one instance map is not; all three are insertion-ordered
 * LinkedHashMaps that drop their eldest entry once a put exceeds a size cap. A tag-keyed value
 * store, reached through the lazily created shared instance, combines a token and a tag into a
 * CacheKey.
 */
public class SessionCache {
    public static Map<Long, Integer> recentIds;
    public static Map<Token, String> recentNames;
    public static SessionCache instance;
    public Map<CacheKey, Object> values = new HashMap<CacheKey, Object>();
    public Map<Long, Boolean> recentFlags = new LinkedHashMap<Long, Boolean>(){

        @Override
        public boolean removeEldestEntry(Map.Entry<Long, Boolean> entry) {
            // Insertion order is kept, so the 501st distinct key evicts the first one inserted.
            return this.size() > 500;
        }
    };

    static {
        recentIds = Collections.synchronizedMap(new LinkedHashMap<Long, Integer>(){

            @Override
            public boolean removeEldestEntry(Map.Entry<Long, Integer> entry) {
                return this.size() > 500;
            }
        });
        recentNames = Collections.synchronizedMap(new LinkedHashMap<Token, String>(){

            @Override
            public boolean removeEldestEntry(Map.Entry<Token, String> entry) {
                // Capped at ten names, so an eleventh distinct token evicts the oldest.
                return this.size() > 10;
            }
        });
    }

    public static SessionCache getInstance() {
        if (instance == null) {
            instance = new SessionCache();
        }
        return instance;
    }

    /**
     * The cast is unchecked, so a mismatched type surfaces as a ClassCastException where the
     * caller uses the result.
     */
    public <T> T getValue(Token token, String tag) {
        return (T)this.values.get(new CacheKey(token, tag));
    }

    public void putValue(Token syncId, String tag, Object object) {
        this.values.put(new CacheKey(syncId, tag), object);
    }

    public static class CacheKey {
        public Token syncId;
        public String tag;

        public CacheKey(Token syncId, String tag) {
            this.syncId = syncId;
            this.tag = tag;
        }

        @Override
        public boolean equals(Object object) {
            CacheKey cacheKey = (CacheKey)object;
            return Token.equalsNullSafe(this.syncId, cacheKey.syncId) && this.tag.equals(cacheKey.tag);
        }

        @Override
        public int hashCode() {
            int n = this.syncId.hashCode();
            int n2 = this.tag.hashCode();
            // Both fields must be non-null here. For a syncId hash of 5 and a tag hash of 2, the
            // result is 5 + 2 * 13 = 31.
            return n += n2 * 13;
        }
    }
}
