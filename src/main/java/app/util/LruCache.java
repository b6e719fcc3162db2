/*
 * Adds nothing to LinkedHashMap, as it declares no members.
 */
package app.util;

import java.util.LinkedHashMap;

public class LruCache<K,V> extends LinkedHashMap<K, V> {
}
