/*
 * Wraps one key and byte array so a worker thread can store them through DiskCache.put.
 */
package app.cache.base;

public class CachePutTask implements Runnable {

	public final DiskCache cache;
	public final String key;
	public final byte[] value;

	public CachePutTask(DiskCache c, String s, byte[] bs) {
		cache = c;
		key = s;
		value = bs;
	}

	@Override public void run() {
		cache.put(key, value);
	}

}
