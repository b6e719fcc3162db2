/*
 * Caches one instance per class, created on the first get through the class's no-argument
 * constructor. Later calls return that same object, and a class without a usable constructor
 * raises IllegalArgumentException naming it.
 */
package app.table.property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The properties an action carries, one per property class, made on first request.
 */
public class PropertySet {
    public final Map<Class<?>, Object> properties = new LinkedHashMap<>();

    public <T> T get(Class<T> type) {
        Object property = properties.get(type);
        if (property == null) {
            try {
                property = type.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException(type.getName(), e);
            }
            properties.put(type, property);
        }
        return type.cast(property);
    }
}
