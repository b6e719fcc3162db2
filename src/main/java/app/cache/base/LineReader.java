/*
 * Reads lines ending in LF or CRLF from a stream through an 8 KB buffer, with pos and limit
 * marking the unread bytes. readLine decodes a line in place when the newline is already buffered;
 * otherwise it copies bytes into a growing stream and refills until a newline arrives. readLine
 * and close both lock on the input stream.
 */
package app.cache.base;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class LineReader implements Closeable {

	public final InputStream input;

	public final Charset charset;

	public byte[] buffer;

	public int pos;

	public int limit;

	public LineReader(InputStream input, Charset charset) {
		if (input == null || charset == null)
			throw new NullPointerException();
		if (!charset.equals(CacheUtils.CHARSET))
			throw new IllegalArgumentException("Unsupported encoding");
		this.input = input;
		this.charset = charset;

		buffer = new byte[8192];
	}

	public final void fill() throws IOException {
		int n = input.read(buffer, 0, buffer.length);
		if (n == -1)
			throw new EOFException();
		pos = 0;
		limit = n;
	}

	public String readLine() throws IOException {
		synchronized (input) {
			if (buffer == null)
				throw new IOException("LineReader is closed");

			// Read more data if all read
			if (pos >= limit)
				fill();

			// Search for terminator character
			for (int i = pos; i != limit; i++) {
				byte b = buffer[i];
				if (b == '\n') {
					// The i != pos check keeps the CR look-back inside this line and off index -1.
					int end = (i != pos && buffer[i - 1] == '\r') ? i - 1 : i;
					String line = new String(buffer, pos, end - pos, charset.name());
					pos = i + 1;
					return line;
				}
			}

			// No terminator found - try again with larger buffer
			ByteArrayOutputStream out = new ByteArrayOutputStream(limit - pos + 80) {
				@Override
				public String toString() {
					try {
						// A CR that was copied as the last byte before the LF arrived in the next
						// fill is trimmed here.
						int n = count > 0 && buf[count - 1] == '\r' ? count - 1 : count;
						return new String(buf, 0, n, charset.name());
					} catch (UnsupportedEncodingException e) {
						throw new AssertionError(e);
					}
				}
			};
			for (;;) {
				out.write(buffer, pos, limit - pos);
				// If fill throws at end of stream, limit stays -1, so the next call refills rather
				// than returning bytes already copied into out.
				limit = -1;
				fill();

				// Search for terminator character
				for (int i = pos; i != limit; i++) {
					if (buffer[i] == '\n') {
						if (i != pos)
							out.write(buffer, pos, i - pos);
						pos = i + 1;
						return out.toString();
					}
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (input) {
			if (buffer != null) {
				// A second close does nothing, and readLine then throws.
				buffer = null;
				input.close();
			}
		}
	}
}
