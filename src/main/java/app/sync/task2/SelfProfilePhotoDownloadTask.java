package app.sync.task2;

import app.cache.store.DiskCaches;
import app.sync2.SyncService;
import app.task.core.NetworkTask;
import app.token.Token;

import java.io.File;

/** Downloads the profile photo and evicts the old photo content */
public class SelfProfilePhotoDownloadTask extends ProfilePhotoDownloadTask implements NetworkTask {

    /**
     * Ctor
     * @param file The file to download
     */
    public SelfProfilePhotoDownloadTask(Token contact, File file) {
        // Always a silent download, so no progress record is created.
        super(contact, file, true);
    }

    /** {@inheritDoc} */
    public void onDownloaded() {
        DiskCaches cacheManager = SyncService.INSTANCE.cacheManager;
        if (cacheManager != null) {
            String fileName = key.getFile().getName();
            // Evicts the cached copy by file name, so the new photo is read on next use.
            cacheManager.defaultCache.touch(fileName);
        }
    }
}
