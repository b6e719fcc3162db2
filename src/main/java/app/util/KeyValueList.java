/*
 * Keeps an ordered list of string pairs in which each key appears once, stored in a plain array
 * that grows by one for each new key. load and toText convert the list to and from ListSerializer
 * text as alternating key and value strings, and every accessor locks the instance.
 */
package app.util;

import contact.ListSerializer;

import java.util.Iterator;

public class KeyValueList
{
    public KeyValue[] entries = EMPTY;

    public KeyValueList(){}

    public static KeyValue[] EMPTY = {};

    public synchronized KeyValue getEntry(int index)
    {
        return entries[index];
    }

    public synchronized int size()
    {
        return entries.length;
    }

    public synchronized String getValue(String key)
    {
        for (KeyValue item : entries)
        {
            if (Utils.equalsSafe((Object) item.key, (Object) key)) return item.getValue();
        }
        return null;
    }

    public synchronized void load(String text)
    {
        // Clearing first makes load replace, not merge, any earlier contents; null text leaves the
        // list empty.
        entries = EMPTY;

        if (text == null) return;
        Iterator<String> iter = ListSerializer.parseIterator(text);
        while (iter.hasNext())
        {
            // Strings are read as alternating key and value, so the sequence "a","1","a","2"
            // yields a single entry a=2.
            String key = iter.next();
            String value = iter.next();
            put(key, value); // put() replaces the value of an existing key
        }
    }

    public synchronized void put(String key, String value)
    {
        for (KeyValue item : entries)
        {
            if (Utils.equalsSafe((Object) item.key, (Object) key))
            {
                item.setValue(value);
                return;
            }
        }

        // New keys go at the end, so toText keeps first-insertion order.
        entries = ArrayUtils.appendObject(entries, new KeyValue(key, value));
    }

    public synchronized String toText()
    {
        ListSerializer cb = new ListSerializer();
        for (KeyValue entry : entries)
        {
            cb.appendString(entry.key);
            cb.appendString(entry.getValue());
        }
        return cb.toString();
    }
}
