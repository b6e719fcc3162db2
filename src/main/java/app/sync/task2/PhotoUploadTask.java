/*
 * Copies a chosen photo into the private attachment cache, uploads it to a remote folder and
 * reports a vote photo upload status by broadcast: 0 when work starts, 1 with encoded file
 * metadata on success, 2 on failure. The source is decoded to a bitmap with a limit argument of
 * 1280, then written either re-compressed or as a straight copy before the upload. A progress
 * record keyed by the unique key is created at the start and removed by the overridden
 * removeFromQueue, which each return path of doWork calls.
 */
package app.sync.task2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.cache.store.DiskCaches;
import app.image.loader.BitmapLoader;
import app.presence.state.BroadcastSender;
import app.sync.transfer.FileUploader;
import app.sync2.SyncService;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.util.ByteStringMap;
import app.util.FileUtils;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUploadTask extends Task implements NetworkTask {

    public long requestId;
    public File sourceFile;
    public String uniqueKey;
    public Intent intent;
    public boolean highQuality;
    public final String remoteFolder;

    public PhotoUploadTask(long requestId, File file, String key, Intent intent, String remoteFolder, boolean highQuality) {
        super(TaskPriority.IMMEDIATE, new TaskKey("TaskPhotoUpload", key));
        this.requestId = requestId;
        this.remoteFolder = remoteFolder;
        this.sourceFile = file;
        this.uniqueKey = key;
        this.intent = intent;
        this.highQuality = highQuality;
    }

    @Override
    public void removeFromQueue() {
        // The progress entry is dropped before dequeuing, so the registry does not keep a record
        // for a task that has left the queue.
        SyncService.INSTANCE.progressRegistry.remove(uniqueKey);
        super.removeFromQueue();
    }

    @Override
    public void doWork() {
        SyncService service = SyncService.INSTANCE;
        BroadcastSender broadcaster = service.loadTracker;
        // Created before any early exit; every such exit dequeues through the override, which
        // removes it again.
        service.progressRegistry.getOrCreate(uniqueKey);
        if (sourceFile == null) {
            broadcaster.broadcastVotePhotoUploadStatus(requestId, (byte) 2, intent, null);
            removeFromQueue();
            return;
        } else
            broadcaster.broadcastVotePhotoUploadStatus(requestId, (byte) 0, intent, null);
        // A source that cannot be decoded ends the task with status 2.
        Bitmap thumbnail = BitmapLoader.loadBitmap(Uri.fromFile(sourceFile), 1280);
        if (thumbnail == null) {
            broadcaster.broadcastVotePhotoUploadStatus(requestId, (byte) 2, intent, null);
            removeFromQueue();
            return;
        }

        /* Copy file
         */
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(sourceFile).toString());
        // Only a "png" extension, in any letter case, keeps PNG; any other or missing extension
        // produces a ".jpg" file, for example "IMG.PNG" gives ".png" and "photo" gives ".jpg".
        boolean isPng = !TextUtils2.isNullOrEmpty(extension) && extension.equalsIgnoreCase("png");
        File destFile = service.attachmentCache.privateTypedFile((byte) 36, AndroidUtils.generateRandomId() + (isPng ? ".png" : ".jpg"));
        // getByteCount measures decoded pixel memory, not file size: a 400x400 ARGB_8888 bitmap is
        // 640000 bytes, above 512000, so it is re-encoded at quality 70 or 50; smaller bitmaps
        // copy the source bytes unchanged.
        if (thumbnail.getByteCount() > 500 * 1024) {
            try {
                FileOutputStream out = new FileOutputStream(destFile);
                thumbnail.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, highQuality ? 70 : 50, out);
                out.flush();
                out.close();
            } catch (IOException e) {
                AppLogger.logError(e, "TaskPhotoUpload.checkAndCompress");
                broadcaster.broadcastVotePhotoUploadStatus(requestId, (byte) 2, intent, null);
                removeFromQueue();
                return;
            }
        } else
            service.attachmentCache.saveUriToFile(Uri.fromFile(sourceFile), destFile);
        //Upload file
        String fileName = destFile.getName();
        String targetPath = remoteFolder + "/" + fileName;
        FileUploader upload = new FileUploader(targetPath, destFile, remoteFolder, fileName, 0, null);
        // Only the exact result "success" counts as uploaded.
        if (upload.upload().equals("success")) {
            DiskCaches caches = service.cacheManager;
            if (caches != null) caches.defaultCache.touch(destFile.getName());
            String fileLoc = destFile.getAbsolutePath();
            long fileSize = destFile.length();
            int height = thumbnail.getHeight();
            int width = thumbnail.getWidth();
            // Keys 1 to 4 carry path, byte length, height and width as strings; height and width
            // are those of the decoded bitmap, which may differ from a straight-copied file.
            ByteStringMap map = new ByteStringMap();
            map.putValue((byte) 1, fileLoc);
            map.putValue((byte) 2, String.valueOf(fileSize));
            map.putValue((byte) 3, String.valueOf(height));
            map.putValue((byte) 4, String.valueOf(width));
            broadcaster.broadcastVotePhotoUploadStatus(requestId, (byte) 1, intent, map.encode());
        } else {
            broadcaster.broadcastVotePhotoUploadStatus(requestId, (byte) 2, intent, null);
            AndroidUtils.showToast(R.string.str_service_not_reachable_please_try_later);
            // The local copy is deleted on failure, so the cache holds no unsent file.
            FileUtils.deleteFile(destFile);
        }
        removeFromQueue();
    }

    @Override
    public String getTaskName() {
        return "TaskPhotoUpload";
    }

}
