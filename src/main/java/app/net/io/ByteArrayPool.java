/*
 * Recycles byte arrays under a total byte budget. Each released array sits in two lists: one in
 * release order, one sorted by length. take hands back the smallest pooled array at least as long
 * as requested, or a new array when none fits. release adds to both lists, then trim evicts the
 * oldest arrays until the total fits.
 */
package app.net.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ByteArrayPool {
    public List<byte[]> lruList = new LinkedList<byte[]>();
    public List<byte[]> sizeSortedList = new ArrayList<byte[]>(64);
    public int currentSize = 0;
    public final int sizeLimit;

    public static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>(){
        public int compare(byte[] lhs, byte[] rhs) {
            return lhs.length - rhs.length;
        }
    };

    public ByteArrayPool(int maxSize) {
        sizeLimit = maxSize;
    }

    public synchronized byte[] take(int len) {
        for (int i = 0; i < sizeSortedList.size(); i++) {
            byte[] buf = sizeSortedList.get(i);
            // The list is ascending, so the first fit is the smallest; with pooled lengths 512 and
            // 4096, a request for 1000 returns the 4096 array, longer than asked.
            if (buf.length >= len) {
                currentSize -= buf.length;
                sizeSortedList.remove(i);
                lruList.remove(buf);
                return buf;
            }
        }
        return new byte[len];
    }

    public synchronized void release(byte[] buf) {
        if (buf == null || buf.length > sizeLimit) return;

        lruList.add(buf);

        int pos = Collections.binarySearch(sizeSortedList, buf, SIZE_COMPARATOR);
        if (pos < 0) {
            // A miss gives -(insertion point) - 1; a length already present gives an existing
            // index, and inserting there still keeps the order.
            pos = -pos - 1;
        }
        sizeSortedList.add(pos, buf);
        currentSize += buf.length;

        trim();
    }

    public final synchronized void trim() {
        // Removes from the front of lruList, the oldest release, and from sizeSortedList too, so
        // both lists and currentSize stay in step.
        while (currentSize > sizeLimit) {
            byte[] buf = lruList.remove(0);
            sizeSortedList.remove(buf);
            currentSize -= buf.length;
        }
    }
}
