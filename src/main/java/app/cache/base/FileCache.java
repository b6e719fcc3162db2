/*
 * Base for caches that keep each key as one file under a named subdirectory of the app's files
 * directory. initRoot must run before writeFile or readFile, since both resolve names against
 * root. A write deletes its file if it failed or if the file's length differs from the data. Reads
 * log I/O errors and return null, the same result as for an absent file.
 */
package app.cache.base;

import app.storage.MediaFileStore;
import app.ui.AppLogger;
import app.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class FileCache {

	public File root;

	public void initRoot(String s) {
		// For example, initRoot("img") gives fcroot/img beneath the media store's files directory.
		root = new File(new File(MediaFileStore.getFilesDirectory(), "fcroot"), s);
		FileUtils.touchFile(root, null);
	}

	public void writeFile(String s, byte[] bs) {
		File file = new File(root, s);
		OutputStream stream = null;
		boolean failed = false;
		try {
			stream = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(stream);
			bos.write(bs);
			bos.flush();
		} catch (Exception e) {
			AppLogger.logError(e, "File Cache put Error %s", s);
			failed = true;
		} finally {
			if (stream != null) {
				try {
					stream.flush();
					stream.close();
				} catch (IOException ignored) {
				} finally {
					// a failed write never leaves its file behind
					if (failed || file.length() != bs.length) file.delete();
				}
			}
		}
	}

	public byte[] readFile(String s) {
		FileInputStream stream = null;
		try {
			File file = new File(this.root, s);
			if (file.exists()) {
				byte[] bs = new byte[(int) file.length()];
				stream = new FileInputStream(file);
				// Only a -1 result counts as failure; a short read still returns the full-size
				// buffer with its tail left zero.
				if (stream.read(bs, 0, bs.length) < 0) {
					throw new EOFException("file = " + s);
				}
				return bs;
			}
		} catch (IOException e) {
			AppLogger.logError(e, "File Cache Get Error %s", s);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {}
			}
		}
		return null;
	}

}
