/*
 * Keeps a key-to-value map and its reverse; get consults only the forward map, so lookups by value
 * go through backward directly.
 */
package app.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Two maps kept side by side: forward from key to value and backward from value to key. put fills
 * both; callers that write the maps directly must fill both themselves.
 */
public class BiMap<K, V> {
    public final Map<K, V> forward = new HashMap<>();
    public final Map<V, K> backward = new HashMap<>();

    public BiMap<K, V> put(K key, V value) {
        forward.put(key, value);
        backward.put(value, key);
        // Returns itself so puts can be chained.
        return this;
    }

    public V get(K key) {
        return forward.get(key);
    }
}
