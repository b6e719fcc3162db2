/*
 * Holds the charset the disk cache code uses for its text files.
 */
package app.cache.base;

import java.nio.charset.Charset;

/**
 * Shared constants of the disk caches; their text files are plain ASCII.
 */
public final class CacheUtils {
	public static final Charset CHARSET = Charset.forName("US-ASCII");

	private CacheUtils() {
	}
}
