/*
 * Stores byte arrays under string keys in a DiskLruCache journal inside one directory, with a
 * single value per entry. The constructor opens the journal at once. put takes the write lock,
 * drops the key from the in-memory map, then writes the entry through an editor; get reads value 0
 * back from a snapshot. I/O failures are logged rather than thrown, so get returns null both for a
 * missing key and for a failed read.
 */
package app.cache.base;

import app.ui.AppLogger;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DiskCache {

	public final File directory;
	public final int appVersion;
	public final long maxSize;
	public final DiskLruCache.Options policy;

	public DiskLruCache journal;
	public final ExecutorService executor = Executors.newCachedThreadPool();

	public ReadWriteLock lock = new ReentrantReadWriteLock();
	public Map<String, byte[]> memoryCache = Collections.synchronizedMap(new Hashtable<>());

	public DiskCache(File directory, int appVersion, long maxSize, DiskLruCache.Options policy) {
		this.directory = directory;
		this.appVersion = appVersion;
		this.maxSize = maxSize;
		this.policy = policy;
		open();
	}

	public final void open() {
		try {
			File file = new File(directory, "Journal");
			FileUtils.touchFile(directory, null);
			FileUtils.touchFile(file, null);
			// The 1 requests one value per entry, which is why every stream and length below uses
			// index 0.
			journal = DiskLruCache.open(file, appVersion, 1, maxSize, policy);
		} catch (IOException e) {
			AppLogger.logError(e, "Disk LRU Cache not available");
		}
	}

	public final void writeEntry(String s, byte[] bs) {
		try {
			DiskLruCache.Editor editor = journal.edit(s, -1L);
			editor.newOutputStream(0).write(bs);
			if (editor.hasErrors) {
				// a failed write aborts the edit and drops the entry
				DiskLruCache.completeEdit(editor.owner, editor, false);
				editor.owner.remove(editor.entry.key);
			} else {
				DiskLruCache.completeEdit(editor.owner, editor, true);
			}
		} catch (IOException e) {
			AppLogger.logError(e, "Disk LRU cache put failed");
		}
	}

	public final void put(String s, byte[] bs) {
		try {
			lock.writeLock().lock();
			memoryCache.remove(s);
			writeEntry(s, bs);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public final byte[] get(String s) {
		try {
			// If open failed, journal is null and this throws; the catch of Exception turns that
			// into a logged error and a null result.
			DiskLruCache.Snapshot snapshot = journal.get(s);
			if (snapshot != null) {
				try {
					// The stored length of value 0 sizes the buffer, so each entry is read into
					// one array.
					int i = (int) snapshot.lengths[0];
					byte[] ds = new byte[i];
					snapshot.ins[0].read(ds, 0, i);
					return ds;
				} finally {
					// The stream is closed even when the read throws, before the outer catch logs
					// the failure.
					snapshot.ins[0].close();
				}
			}
		} catch (Exception e) {
			AppLogger.logError(e, "Disk LRU cache get failed, Key = " + s);
		}
		return null;
	}

}
