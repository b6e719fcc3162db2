/*
 * Downloads a photo to a destination file unless that file already exists, then marks it in the
 * disk cache and broadcasts which view should reload. A static insertion-ordered map tracks
 * pending tasks by destination; adding an eleventh entry evicts the eldest and cancels its task if
 * it is still reachable. Each task registers itself in the constructor and removes its entry when
 * doWork ends. cancel reaches an in-flight transfer through the download field, which is set only
 * while fetch runs.
 */
package app.sync.task2;

import app.cache.store.DiskCaches;
import app.endpoint.Endpoints;
import app.endpoint.HostPort;
import app.presence.state.BroadcastSender;
import app.sync.transfer.FileDownloader;
import app.sync2.SyncService;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;
import app.ui.AndroidUtils;

import com.lorvalix.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class PhotoDownloadTask extends Task implements NetworkTask {
    /**
     * Values are weak references, so the map does not keep a task alive on its own; a cleared
     * reference is simply evicted.
     */
    public static final Map<File, WeakReference<PhotoDownloadTask>> cache = new LinkedHashMap<File, WeakReference<PhotoDownloadTask>>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<File, WeakReference<PhotoDownloadTask>> eldest) {
            // With ten entries present, putting an eleventh makes size() 11, so the eldest entry
            // is dropped and its task cancelled.
            if (size() > 10) {
                PhotoDownloadTask task = eldest.getValue().get();
                if (task != null) task.cancel();
                return true;
            }
            return false;
        }
    };

    public Token photo;
    public boolean notify;
    public String folder;
    public FileDownloader download;

    public PhotoDownloadTask(Token photo, File dest, boolean notify) {
        // Priority depends on how many downloads are tracked: a task created while 9 entries exist
        // gets NORMAL, one created while 10 exist gets HIGH.
        super(cache.size() < 10 ? TaskPriority.NORMAL : TaskPriority.HIGH, new TaskKey("TaskPhotoDownload", dest));
        this.photo = photo;
        this.notify = notify;
        this.folder = "image";
        // A second task for the same destination does not replace the first entry, so eviction
        // cancels the first registered task.
        if (!cache.containsKey(dest))
            cache.put(dest, new WeakReference<>(this));
    }

    @Override
    public void cancel() {
        cancelled = true;
        removeFromQueue();
        // Outside fetch the download field is null, so cancel then only marks the task and
        // dequeues it.
        if (download != null) download.cancel();
    }

    @Override
    public void doWork() {
        // The destination comes back from the task key, which the constructor built from the dest
        // file.
        File dest = key.getFile();
        if (!dest.exists()) {
            String fileName = dest.getName();
            HostPort server = Endpoints.endpointFor(folder, fileName, true).endpoint;
            download = new FileDownloader(folder + "/" + fileName, dest, folder, fileName, -1, null);
            String result = download.fetch(server.host, server.port);
            // Cleared right after fetch so a later cancel does not act on a finished downloader.
            download = null;
            if ("success".equals(result)) {
                DiskCaches caches = SyncService.INSTANCE.cacheManager;
                if (caches != null) caches.defaultCache.touch(dest.getName());
                if (notify) AndroidUtils.showToast(R.string.str_download_completed);
                BroadcastSender broadcaster = SyncService.INSTANCE.loadTracker;
                Token currentPhoto = photo;
                // A token matching none of the three type checks broadcasts nothing; a null token
                // refreshes by file instead.
                if (currentPhoto != null) {
                    if (currentPhoto.isTypeFourOrFive())
                        broadcaster.broadcastPollRefresh(currentPhoto);
                    else if (currentPhoto.isTypeA())
                        broadcaster.broadcastEvraLioRefresh(currentPhoto);
                    else if (currentPhoto.isSpecial())
                        broadcaster.broadcastFacetRefresh(currentPhoto);
                } else
                    broadcaster.broadcastImageRefresh(dest);
            } else if (notify) AndroidUtils.showToast(R.string.str_download_failed);
        }
        removeFromQueue();
        // Removing by file frees the map slot, which lowers the priority given to later tasks.
        cache.remove(key.getFile());
    }

    @Override
    public String getTaskName() {
        return "TaskPhotoDownload";
    }

}
