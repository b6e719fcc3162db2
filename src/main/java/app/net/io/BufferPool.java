/*
 * Static front for one shared ByteArrayPool capped at 128 << 10 = 131072 bytes, so any caller can
 * take and return arrays; equal compares two objects, treating two nulls as equal.
 */
package app.net.io;

public class BufferPool {
    public static int defaultSize = 128 << 10;
    public static ByteArrayPool sharedPool = new ByteArrayPool(defaultSize);

    public static byte[] take(int len) {
        return sharedPool.take(len);
    }

    public synchronized static void release(byte[] buf) {
        sharedPool.release(buf);
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : (b != null && a.equals(b));
    }
}
