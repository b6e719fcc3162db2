package app.sync.task2;

import app.sync.model.SyncConstants;
import app.sync.transfer.BatchUploader;
import app.sync2.SyncService;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;

import java.io.File;
import java.util.Arrays;

public class StickerPackDownloadTask extends Task
    implements BatchUploader.BatchListener, NetworkTask {

    /** The sticker pack id */
    public final String packId;

    /** The sticker pack name */
    public final String packName;

    /** THe keep on failure flag */
    public boolean keepOnFailure;

    /** The sticker files to download */
    public String[] stickerFiles;

    /**
     * Ctor
     * @param packId The packageId
     * @param packName The pack name
     * @param stickerFiles The list of files to download
     * @param keepOnFailure The cleanup flag
     */
    public StickerPackDownloadTask(String packId,
                                   String packName,
                                   String[] stickerFiles,
                                   boolean keepOnFailure) {
        super(TaskPriority.HIGH, new TaskKey("TaskStickerPackDownload",
            SyncConstants.joinPath(packId, packName)));
        this.packId = packId;
        this.packName = packName;
        this.keepOnFailure = keepOnFailure;
        this.stickerFiles = stickerFiles;
    }

    /** {@inheritDoc} */
    public void onComplete(String filePath, String fileKey) {
        SyncService.INSTANCE.stickerPackManager.syncPack(packId, packName);
    }

    /** {@inheritDoc} */
    public void onProgress(int percentage) {
    }

    /** {@inheritDoc} */
    public void doWork() {
        // The finally block always ends tracking and leaves the queue, even if the download
        // throws.
        try {
            String[] stickers = stickerFiles;
            File stickerFolder = SyncService.INSTANCE.attachmentCache.categoryFile(packId, packName);
            if (!stickerFolder.exists()) {
                stickerFolder.mkdirs();
            }

            // Existing files are deleted so that each sticker is downloaded fresh.
            for(String fileName:stickers) {
                File stickerFile = new File(stickerFolder, fileName);
                if (stickerFile.exists()) {
                    stickerFile.delete();
                }
            }

            // Sorts the caller's array in place, since stickers refers to the same array as
            // stickerFiles.
            Arrays.sort(stickers);
            BatchUploader batchDownload = new BatchUploader(this);
            for (String fileName:stickers) {
                File stickerFile = SyncService.INSTANCE.attachmentCache
                    .subFile(packId, packName, fileName);

                batchDownload.addFile(
                    "sticker/" + packId + "/" + packName,
                    stickerFile,
                    false,
                    -1L
                );
            }

            // The status is ignored, and partial results come only through onComplete.
            batchDownload.uploadAll();

        } finally {
            // Discard the sticker pack unless it should be kept
            if (!keepOnFailure) {
                // Runs after success too: a complete pack stays listed, an incomplete one is
                // dropped from the stored list.
                SyncService.INSTANCE.stickerPackManager.syncPack(packId, packName);
            }
            SyncService.INSTANCE.loadTracker.broadcastStickerPackRefresh(packId, packName);
            removeFromQueue();
        }
    }

    /** {@inheritDoc} */
    public String getTaskName() {
        return "TaskStickerPackDownload";
    }
}
