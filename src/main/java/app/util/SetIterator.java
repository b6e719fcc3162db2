/*
 * Walks a SortedStringSet's items array in order, reading the set's current array on every call,
 * so an array swapped in by setItems is picked up at the same index.
 */
package app.util;

import java.util.Iterator;

/** Iterates the set */
public class SetIterator implements Iterator
{
    public final SortedStringSet list;
    public int index;

    public SetIterator(SortedStringSet list)
    {
        this.list = list;
    }

    @Override
    public boolean hasNext()
    {
        return index < list.items.length;
    }

    @Override
    public Object next()
    {
        // Past the end it throws ArrayIndexOutOfBoundsException.
        if (!hasNext()) throw new ArrayIndexOutOfBoundsException();
        return list.items[index++];
    }
}
