/*
 * Stores long ids in an array that is created on the first add. Later adds insert only ids that
 * the binary search does not find, at the position the search reports.
 */
package app.util;

import java.io.Serializable;
import java.util.Arrays;

public class LongSet implements Serializable {
    public long[] values;

    public synchronized long[] getValues() {
        return values == null ? ArrayUtils.EMPTY_LONGS : values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }

    public synchronized boolean add(long id) {
        if (values == null) {
            // First :-)
            values = new long[] { id };
            return true;
        }
        long[] newValues = values;
        int insertAt = ArrayUtils.binarySearchLong(newValues, id, true);
        if (insertAt < 0) {
            // A negative result r means the id is absent, with insertion point -r - 1. For
            // example, r = -3 inserts at index 2.
            insertAt = -insertAt;
            insertAt--;
            newValues = ArrayUtils.insertLong(newValues, insertAt, id);
        }
        // True only when the array reference changed, meaning the id was inserted.
        boolean rv = newValues != values;
        values = newValues;
        return rv;
    }
}
