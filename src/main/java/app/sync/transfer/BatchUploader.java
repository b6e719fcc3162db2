/*
 * Fetches a queue of files one at a time with FileDownloader, in the order they were added, from
 * the host and port that Endpoints picks for each folder and file. After each success it can scan
 * the file into the media store, sets that entry to 100 and notifies the listener. The first
 * failure stops the batch and returns that file's result string. updateProgress turns per-file
 * percentages into one batch average.
 */
package app.sync.transfer;

import android.media.MediaScannerConnection;

import app.cache.store.DiskCaches;
import app.endpoint.EndpointRef;
import app.endpoint.Endpoints;
import app.endpoint.HostPort;
import app.sync2.SyncService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A downloader for multiple files at once.
 */
public class BatchUploader implements FileDownloader.DownloadListener {

    public class FileEntry {

        public final boolean autoScan;

        public int progress;
        public String key;
        public File file;
        public String relativePath;
        public long size;

        /**
         * The key joins relativePath and the file name with '/', so two entries differ only if
         * either part does.
         */
        public FileEntry(String iRelativePath, File iFile, boolean iAutoScan, long size) {
            file = iFile;
            autoScan = iAutoScan;
            relativePath = iRelativePath;
            this.size = size;

            key = file.getName();
            key = relativePath + "/" + key;
        }
    }

    public interface BatchListener {
        void onProgress(int aPercentage);

        void onComplete(String folderId, String filename);
    }

    public BatchListener listener;
    /**
     * Insertion-ordered and keyed by FileEntry.key; adding the same key again replaces the entry
     * but keeps its original place in the order.
     */
    public Map<String, FileEntry> entries = new LinkedHashMap<>();

    /**
     * Read once per file: when set, each new FileDownloader is cancelled before fetch is called on
     * it.
     */
    public volatile boolean cancelled;

    public volatile FileDownloader currentUpload;

    public BatchUploader(BatchListener iListener) {
        listener = iListener;
    }

    /**
     * Adds a file to the list of files to be downloaded.
     *
     * @param iRelativePath the folder to store the file
     * @param iFile         the file
     * @param iAutoScan     whether the file is a media file which needs to be scanned into gallery
     */
    public void addFile(String iRelativePath, File iFile, boolean iAutoScan, long size) {
        FileEntry entry = new FileEntry(iRelativePath, iFile, iAutoScan, size);
        entries.put(entry.key, entry);
    }

    /**
     * Downloads the files in the list.
     *
     * @return the result of the operation
     */
    public String uploadAll() {
        // An empty batch reports 100 percent and succeeds without contacting any endpoint.
        if (entries.isEmpty()) {
            if (listener != null) {
                listener.onProgress(100);
            }
            return "success";
        }

        for (FileEntry entry : entries.values()) {
            String res;
            File file = entry.file;
            String relativePath = entry.relativePath;
            String fileId = file.getName();
            String folderId = relativePath;

            EndpointRef endpointRef = Endpoints.endpointFor(folderId, fileId, true);
            HostPort hostPort = endpointRef.endpoint;

            currentUpload = new FileDownloader(entry.key, file, folderId, fileId, entry.size, this);
            if (cancelled) {
                currentUpload.cancel();
            }

            res = currentUpload.fetch(hostPort.host, hostPort.port);

            if (res.equals("success")) {

                if (entry.autoScan) {
                    MediaScannerConnection.scanFile(SyncService.INSTANCE.context,
                            new String[]{file.getAbsolutePath()}, null, null);
                }

                updateProgress(entry.key, 100);
                if (listener != null) {
                    listener.onComplete(folderId, fileId);
                }
            } else {
                // A FileNotFoundException for a folder not starting with "sticker" marks the pair
                // blocked in the follower caches, when a cache manager exists.
                if (currentUpload.error instanceof FileNotFoundException && !folderId.startsWith("sticker")) {
                    DiskCaches cache = SyncService.INSTANCE.cacheManager;
                    if (cache != null) {
                        cache.followerCaches.markBlocked(folderId, fileId);
                    }
                }
                // Files after the failed one are never fetched.
                return res;
            }
        }

        if (listener != null) {
            listener.onProgress(100);
        }

        return "success";
    }

    /**
     * Notifies the progress listener regarding download progress.
     *
     * @param key        the relative path of the file
     * @param percentage the completion percent
     */
    public void updateProgress(String key, int percentage) {
        // Without a listener, the entry's progress is not stored either.
        if (listener == null) {
            return;
        }

        FileEntry entry = entries.get(key);
        if (entry != null) {
            entry.progress = percentage;
            int percent = 0;
            for (FileEntry e : entries.values()) {
                percent += e.progress;
            }

            // Average over all entries with integer division: three entries at 100, 50 and 0 give
            // 150 / 3 = 50.
            listener.onProgress(percent / entries.size());
        }
    }
}
