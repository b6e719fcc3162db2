/*
 * Holds distinct strings in a sorted array, so membership is a binary search and equality and
 * hashing compare arrays element by element. Every change goes through setItems, which swaps in
 * the new array and drops the cached hash. Sets convert to JSON arrays with toList and fromList.
 * They convert to escaped one-per-line text with toText and the String constructor.
 */
package app.util;

import app.serialization.JsonArray;
import com.weltatix.gson.GsonException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SortedStringSet implements Iterable<String>, Serializable
{
    /**
     * Must stay sorted and free of duplicates, since contains, add, equals and hashCode all rely
     * on that order.
     */
    public String[] items = ArrayUtils.EMPTY_STRINGS;
    public Integer cachedHash;

    public SortedStringSet()
    {
    }

    public void mergeFrom(SortedStringSet c)
    {
        // The union is built in a LinkedHashSet to drop duplicates and then sorted, because
        // appending one sorted array to another does not keep the order.
        Set<String> set = new LinkedHashSet<>(items.length + c.items.length);
        set.addAll(Arrays.asList(this.items));
        set.addAll(Arrays.asList(c.items));
        String[] stringArray = new String[set.size()];
        set.toArray(stringArray);
        Arrays.sort(stringArray);
        setItems(stringArray);
    }

    public SortedStringSet(String... items)
    {
        if (items != null)
        {
            for (String item : items)
            {
                add(item);
            }
        }
    }

    public JsonArray toList()
    {
        JsonArray list = new JsonArray();
        if (items.length != 0)
        {
            for (String item : items)
            {
                list.add(item);
            }
        }
        return list;
    }

    public static SortedStringSet fromList(JsonArray list)
    {
        SortedStringSet set = new SortedStringSet();
        if (list != null)
        {
            for (int i = 0; i < list.length(); i++)
            {
                try
                {
                    // An element that getString rejects is printed and skipped, so the rest of the
                    // list still loads.
                    set.add(list.getString(i));
                }
                catch (GsonException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return set;
    }

    public boolean contains(String item)
    {
        return ArrayUtils.containsSortedElement(items, item, true);
    }

    public boolean containsAny(SortedStringSet set)
    {
        if (set == null) return false;
        int setLen = set.items.length;

        // Loops over the smaller set and binary-searches the larger one. When the argument is
        // bigger the call swaps roles, so the cost is the smaller size times a log of the larger.
        if (setLen <= items.length)
        {
            for (int i = 0; i < setLen; i++)
            {
                if (contains(set.items[i])) return true;
            }
            return false;
        }
        else
        {
            return set.containsAny(this);
        }
    }

    public void setItems(String[] items)
    {
        this.items = items;
        cachedHash = null;
    }

    public String toText()
    {
        // An empty set gives null. Otherwise every item, the last included, ends in "\n", and
        // escaping keeps an item that contains newlines on one line.
        if (items.length <= 0) return null;

        StringBuilder sb = new StringBuilder();
        for (String entry : items)
        {
            sb.append(TextUtils2.escape(entry));
            sb.append("\n");
        }

        return sb.toString();
    }

    public SortedStringSet(String multipleLines)
    {
        if (multipleLines != null)
        {
            LineReader lineReader =  new LineReader(multipleLines);
            while (lineReader.hasNext())
            {
                // Each line is unescaped, reversing toText, so items round-trip through text.
                add(TextUtils2.unescape(lineReader.next()));
            }
            Arrays.sort(items);
        }
    }

    public SortedStringSet addAll(String[] array)
    {
        for (String item : array)
        {
            add(item);
        }
        return this;
    }

    public SortedStringSet add(String item)
    {
        String[] entries = items;
        // A negative result is read as -(insertion point) - 1. With items [b, d], adding c gives
        // -2, so c is inserted at index 1; an item already present leaves the array unchanged.
        int index = ArrayUtils.binarySearchElement(entries, item, true);
        if (index < 0)
        {
            entries = ArrayUtils.insertElement(entries, -index - 1, item);
        }
        // This runs even when nothing was inserted, so the cached hash is cleared either way.
        setItems(entries);
        return this;
    }

    @Override
    public int hashCode()
    {
        if (cachedHash == null)
        {
            int hash = 0;
            synchronized (this)
            {
                for (String s : items)
                {
                    // Because items are sorted, equal sets feed the same sequence here and get the
                    // same hash.
                    hash = 31 * hash + s.hashCode();
                }
            }
            cachedHash = hash;
        }
        return cachedHash;
    }

    @Override
    public boolean equals(Object obj)
    {
        SortedStringSet tokenSet = (SortedStringSet) obj;
        if (tokenSet == this) return true;
        if (items.length != tokenSet.items.length) return false;
        for (int i = 0; i < items.length; i++)
        {
            if (!Utils.equalsSafe((Object) items[i], (Object) tokenSet.items[i])) return false;
        }

        return true;
    }

    @Override
    public Iterator<String> iterator()
    {
        return new SetIterator(this);
    }

    @Override
    public String toString()
    {
        return Arrays.toString(items);
    }

    static
    {
        new SortedStringSet()
        {
            @Override
            public void setItems(String[] items)
            {
                throw new RuntimeException("Read only set");
            }
        };
    }
}
