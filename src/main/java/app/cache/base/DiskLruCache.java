/*
 * Keeps a size-bounded disk cache. Each entry holds valueCount values, and each value sits in the
 * file "encodedKey.index". An edit writes to ".tmp" files that completeEdit renames into place on
 * success or deletes on failure. The running size follows these renames and removals, and
 * trimToSize then evicts least-recently-used entries. The access-ordered map holds the order while
 * the cache is open. Reads and opens touch the first value file, so sorting by modification time
 * rebuilds that order on the next open. All changes synchronize on the cache object.
 */
package app.cache.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A size-bounded cache of values on disk, one file per value, next to the journal file it is
 * opened with. Entries are kept in least-recently-used order; when the total size goes over the
 * limit the oldest ones are removed and the Options callback hears of each. After a restart the
 * order is rebuilt from the files' modification times.
 */
public final class DiskLruCache {

    /**
     * Told of every entry the cache drops to stay within its size.
     */
    public interface Options {
        void onEntryRemoved(String key);
    }

    public final File directory;
    public final int appVersion;
    public final int valueCount;
    public final long maxSize;
    public final Options options;

    /**
     * The sum of the recorded lengths of all clean value files; completeEdit, remove, readEntries
     * and delete keep it current.
     */
    public long size;
    /**
     * With access order true, every get or put moves a key to the end, so iteration starts at the
     * least recently used entry.
     */
    public final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(0, 0.75f, true);

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize, Options options) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.options = options;
    }

    /**
     * Opens the cache whose values live in the journal's directory.
     */
    public static DiskLruCache open(File journal, int appVersion, int valueCount, long maxSize, Options options)
            throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        // The journal file itself is neither read nor written here; its name only marks the one
        // file the scan skips.
        File directory = journal.getParentFile();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("No cache directory for " + journal);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize, options);
        cache.readEntries(journal.getName());
        return cache;
    }

    // Rebuilds the index from the value files, oldest first.
    private void readEntries(String journalName) {
        // listFiles returns null when the directory cannot be read, and then the cache opens
        // empty.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // Oldest first, so inserting in this order leaves the most recently touched entries at the
        // end of the access-ordered map.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName();
            // The last dot splits the key from the index, since URLEncoder leaves dots alone:
            // "img.png.0" gives key "img.png" and index 0.
            int dot = name.lastIndexOf('.');
            // Skipped are the journal, names with no dot or a leading dot, and leftover ".tmp"
            // files from unfinished edits.
            if (name.equals(journalName) || dot <= 0 || name.endsWith(".tmp")) {
                continue;
            }
            String key = decode(name.substring(0, dot));
            Entry entry = lruEntries.get(key);
            if (entry == null) {
                entry = new Entry(key);
                lruEntries.put(key, entry);
            }
            int index;
            try {
                index = Integer.parseInt(name.substring(dot + 1));
            } catch (NumberFormatException e) {
                continue;
            }
            if (index >= 0 && index < valueCount) {
                entry.lengths[index] = file.length();
                size += file.length();
            }
        }
    }

    /**
     * Succeeds only when all valueCount files exist. The caller receives the open streams and must
     * close them.
     */
    public synchronized Snapshot get(String key) throws IOException {
        // The lookup alone moves the key to the most recent end, even when null is returned below.
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        for (int i = 0; i < valueCount; i++) {
            File file = entry.getCleanFile(i);
            if (!file.exists()) {
                // A missing value makes the whole entry unreadable, so the streams opened so far
                // are closed before returning null.
                for (InputStream in : ins) {
                    if (in != null) {
                        in.close();
                    }
                }
                return null;
            }
            ins[i] = new FileInputStream(file);
        }
        // Touching the first file records this read, so the order survives a restart.
        entry.getCleanFile(0).setLastModified(System.currentTimeMillis());
        // The lengths are cloned so a later edit of the entry does not change what this snapshot
        // reports.
        return new Snapshot(key, ins, entry.lengths.clone());
    }

    /**
     * Starts writing the values of key. The sequence number is accepted for the callers that pass
     * -1 (any version).
     */
    public synchronized Editor edit(String key, long expectedSequenceNumber) throws IOException {
        Entry entry = lruEntries.get(key);
        // A new key enters the map before any file exists; a failed first edit removes it again in
        // completeEdit.
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            // Only one editor per entry at a time; a second caller gets null.
            return null;
        }
        Editor editor = new Editor(this, entry);
        entry.currentEditor = editor;
        return editor;
    }

    /**
     * Ends an edit: with success the new values replace the old ones, otherwise they are thrown
     * away.
     */
    public static void completeEdit(DiskLruCache cache, Editor editor, boolean success) throws IOException {
        synchronized (cache) {
            Entry entry = editor.entry;
            // Using an editor twice, or one replaced by a later edit, is refused.
            if (entry.currentEditor != editor) {
                throw new IllegalStateException("Edit of " + entry.key + " already completed");
            }
            // Streams are closed first so their data is on disk before the renames.
            for (OutputStream out : editor.streams) {
                out.close();
            }
            for (int i = 0; i < cache.valueCount; i++) {
                File dirty = entry.getDirtyFile(i);
                // On success only the values that were written are replaced; values not written
                // keep their old clean file.
                if (success && dirty.exists()) {
                    File clean = entry.getCleanFile(i);
                    long oldLength = entry.lengths[i];
                    if (clean.exists() && !clean.delete()) {
                        throw new IOException("Cannot replace " + clean);
                    }
                    if (!dirty.renameTo(clean)) {
                        throw new IOException("Cannot rename " + dirty);
                    }
                    entry.lengths[i] = clean.length();
                    // The size moves by the difference: an old value of 300 bytes replaced by 500
                    // bytes adds 200.
                    cache.size = cache.size - oldLength + entry.lengths[i];
                } else {
                    dirty.delete();
                }
            }
            entry.currentEditor = null;
            // A failed edit of an entry that has no committed values yet leaves nothing to keep.
            if (!success && !entry.getCleanFile(0).exists()) {
                cache.lruEntries.remove(entry.key);
            }
            cache.trimToSize();
        }
    }

    public synchronized boolean remove(String key) throws IOException {
        Entry entry = lruEntries.get(key);
        // An entry being edited cannot be removed, so false is returned and nothing changes.
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            File file = entry.getCleanFile(i);
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot delete " + file);
            }
            size -= entry.lengths[i];
            entry.lengths[i] = 0;
        }
        lruEntries.remove(key);
        return true;
    }

    public synchronized long size() {
        return size;
    }

    // Drops the least recently used entries until the cache fits.
    private void trimToSize() throws IOException {
        // Example: maxSize 1000 and size 1200, the eldest entry holds 300 bytes; it is removed and
        // the size falls to 900, ending the loop.
        while (size > maxSize) {
            Iterator<Map.Entry<String, Entry>> it = lruEntries.entrySet().iterator();
            String eldest = null;
            while (it.hasNext()) {
                Entry candidate = it.next().getValue();
                // Entries being edited are passed over, because remove would refuse them.
                if (candidate.currentEditor == null) {
                    eldest = candidate.key;
                    break;
                }
            }
            if (eldest == null) {
                // When every entry is being edited, the cache stays over its limit until a later
                // edit completes.
                return;
            }
            remove(eldest);
            if (options != null) {
                options.onEntryRemoved(eldest);
            }
        }
    }

    /**
     * Removes every value and the directory's files.
     */
    public synchronized void delete() throws IOException {
        List<String> keys = new ArrayList<>(lruEntries.keySet());
        for (String key : keys) {
            remove(key);
        }
        // Deletes every file in the directory, including the journal and leftover temp files.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        size = 0;
    }

    static String encode(String key) {
        try {
            // UTF-8 is always supported, so the catch is not expected to run. Spaces become '+'
            // and '/' becomes "%2F".
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String name) {
        try {
            // A malformed percent escape keeps the raw file name as the key, so the file is still
            // indexed.
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return name;
        }
    }

    public final class Entry {
        public final String key;
        /**
         * The byte length of each value's clean file, indexed like the files.
         */
        public final long[] lengths;
        /**
         * Non-null while an edit is open; edit, remove and trimToSize check it.
         */
        public Editor currentEditor;

        Entry(String key) {
            this.key = key;
            this.lengths = new long[valueCount];
        }

        public File getCleanFile(int i) {
            return new File(directory, encode(key) + "." + i);
        }

        public File getDirtyFile(int i) {
            return new File(directory, encode(key) + "." + i + ".tmp");
        }
    }

    /**
     * The values of one entry as they were when it was read.
     */
    public static final class Snapshot {
        public final String key;
        public final InputStream[] ins;
        public final long[] lengths;

        Snapshot(String key, InputStream[] ins, long[] lengths) {
            this.key = key;
            this.ins = ins;
            this.lengths = lengths;
        }

        public byte[] getBytes(int index) throws IOException {
            // The recorded length only sizes the buffer; the stream is read to its end regardless.
            // The stream is not closed here, and a second call on the same index returns only what
            // is left.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) lengths[index]);
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = ins[index].read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Writes the new values of an entry; they count only after completeEdit with success.
     * hasErrors is set when a write failed.
     */
    public static final class Editor {
        public final DiskLruCache owner;
        public final Entry entry;
        public boolean hasErrors;
        public final List<OutputStream> streams = new ArrayList<>();

        Editor(DiskLruCache owner, Entry entry) {
            this.owner = owner;
            this.entry = entry;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            // Creates or truncates the temp file of this value; nothing reaches the clean file
            // before completeEdit.
            final FileOutputStream out = new FileOutputStream(entry.getDirtyFile(index));
            OutputStream stream = new OutputStream() {
                @Override
                public void write(int b) {
                    // Write failures are not thrown; they only set hasErrors on the editor.
                    try {
                        out.write(b);
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    try {
                        out.write(b, off, len);
                        // Every array write is flushed straight to the file.
                        out.flush();
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }

                @Override
                public void close() {
                    try {
                        out.close();
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }
            };
            // Kept so completeEdit can close every stream handed out.
            streams.add(stream);
            return stream;
        }
    }
}
