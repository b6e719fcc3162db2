package app.io.limit;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrap an {@link InputStream} and limit the amount of data that can be read from it.
 *
 */
public class LimitedInputStream extends FilterInputStream {
	/**
	 * Integer.MIN_VALUE means no limit is set, and every read passes straight through; any other
	 * value is the number of bytes still allowed.
	 */
	public int limit = Integer.MIN_VALUE;

	/**
	 * Create new LimitedInputStream.
	 * 
	 * @param in
	 *            original input stream
	 */
	public LimitedInputStream(final InputStream in) {
		super(in);
	}

	/**
	 * @param count
	 * @return Amount of bytes to read taking limits into account.
	 */
	public final long clampLength(long count) {
		// The field is copied into a local so the checks and the result all use one value.
		final int limit = this.limit;

		// special cases for end-of-stream
		if (limit == 0)
			return -1;
		// With no limit set, the requested count is returned unchanged.
		if (limit == Integer.MIN_VALUE)
			return count;

		// otherwise truncate length if around limit
		return count > limit ? limit : count;
	}

	public int available() throws IOException {
		if (this.limit == Integer.MIN_VALUE) {
			return super.available();
		} else {
			// Never reports more bytes than the remaining limit allows, for example 10 when the
			// limit is 10 and the wrapped stream has 50.
			return Math.min(this.limit, super.available());
		}
	}

	/**
	 * Cash in a certain number of bytes towards our total consume limit.
	 * 
	 * @param count
	 */
	public final void consumeBytes(long count) {
		// A count of -1 means end of stream from the wrapped stream and must not be taken off the
		// limit.
		final int limit = this.limit;

		// skip when not limiting consumed stream
		if (limit == Integer.MIN_VALUE || count == -1)
			return;

		// otherwise take out the bytes we read
		this.limit = (int) (limit - count);
	}

	public void mark(int readlimit) {
		super.mark(readlimit);
		// A mark also starts a limit of readlimit bytes, so reads past that point return -1.
		this.limit = readlimit;
	}

	public int read() throws IOException {
		if (clampLength(1) == -1)
			return -1;

		final int result = super.read();
		consumeBytes(1);
		return result;
	}

	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		// A result of -1 means the limit is used up, so -1 is returned without touching the
		// wrapped stream.
		final int clampedCount = (int) clampLength(byteCount);
		if (clampedCount == -1)
			return -1;

		final int result = super.read(buffer, byteOffset, clampedCount);
		consumeBytes(result);
		return result;
	}

	public void reset() throws IOException {
		super.reset();
		// A reset takes the limit away again, so reading goes back to being unlimited.
		limit = Integer.MIN_VALUE;
	}

	public long skip(long byteCount) throws IOException {
		final long clampedCount = clampLength(byteCount);
		if (clampedCount == -1)
			return 0;

		final long result = super.skip(clampedCount);
		consumeBytes(result);
		return result;
	}

}
