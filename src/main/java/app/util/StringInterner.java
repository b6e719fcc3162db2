/*
 * Returns one shared instance for each distinct string value. The first instance seen is stored
 * and handed back for every later equal string, and null passes through unchanged.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public class StringInterner
{
    public Map<String,String> pool = new HashMap<>();

    public synchronized  String intern(String value)
    {
        if (value == null) return null;
        String pooled = pool.get(value);
        if (pooled == null)
        {
            pool.put(value, value);
        }
        else
        {
            value = pooled;
        }

        return value;
    }
}
