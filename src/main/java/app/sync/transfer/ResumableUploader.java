/*
 * Uploads a batch of files one at a time, asking the server for each file, through
 * v1/permitUpload, what it already holds. The size and status byte in the reply decide whether a
 * file is skipped as complete, uploaded through FileUploader, or the whole batch is dropped.
 * uploadAll returns "success", "cancel", "dropped" or a failing upload's own result, and stops at
 * the first non-success. cancel sets a volatile flag that the loop checks between steps and closes
 * any upload in progress.
 */
package app.sync.transfer;

import app.binary.ByteReader;
import app.endpoint.EndpointRef;
import app.endpoint.Endpoints;
import app.http.HttpClient;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.crashlytics.android.Crashlytics;
import com.lorvalix.service.network.rpc.HttpException;

import contact.DataInput;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads a batch of files, skipping or resuming files the server already holds.
 */
public class ResumableUploader implements FileUploader.UploadListener {

    /**
     * Models a file entry for representation in the upload list.
     */
    public static class UploadItem {

        public File file;
        public String folderId;
        public String key;

        public long size;

        /**
         * The upload status
         * <ul>
         * <li>1 - full file already exists on the server
         * <li>2 - partial file exists on the server
         * </ul>
         */
        public byte status;

        public int progress;

        public UploadItem(String iFolderId, File iFile) {
            file = iFile;
            folderId = iFolderId;

            key = file.getName();
            key = folderId + "/" + key;
        }
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public final ProgressListener listener;

    /**
     * Insertion-ordered and keyed by folderId/filename; a repeated key replaces the earlier item
     * but keeps its place.
     */
    public Map<String, UploadItem> items = new LinkedHashMap<>();

    public volatile boolean cancelled;
    public volatile FileUploader currentUpload;

    public ResumableUploader(ProgressListener iListener) {
        this.listener = iListener;
    }

    /**
     * Adds a file entry to the object's list.
     *
     * @param iFolderId the destination folder id.
     * @param iFile     the file to be uploaded.
     */
    public synchronized void addFile(String iFolderId, File iFile) {
        UploadItem item = new UploadItem(iFolderId, iFile);
        items.put(item.key, item);
    }

    /**
     * Attempts to upload all files in the list. Contains the logic
     * which decides the approach to use based on what files already
     * exist on the server.
     */
    public String uploadAll() {

        if (cancelled) {
            return "cancel";
        }

        if (items.isEmpty()) {
            return "success";
        }

        // Runs over every item before any request is sent.
        for (UploadItem item : items.values()) {
            // A file is missing on the device, drop the whole batch.
            if (!item.file.exists()) {
                return "dropped";
            }
        }

        for (UploadItem item : items.values()) {
            if (cancelled) {
                return "cancel";
            }

            Exception exception = null;
            boolean requestFailed = true;

            // The pairs value is "folderId,name,length" for this one file, using the local length
            // in bytes.
            StringBuilder reqFormat = new StringBuilder()
                    .append(item.folderId).append(",")
                    .append(item.file.getName()).append(",")
                    .append(item.file.length());

            EndpointRef endpointRef = Endpoints.endpointFor(item.folderId, item.file.getName(), false);

            try {
                // No request body is sent; all parameters travel in the query string, and the
                // reply is read as a binary DataInput.
                DataInput response = HttpClient.requestWithTiming(endpointRef, "v1/permitUpload",
                        TextUtils2.formatUs("?%s=%s&%s=%s&%s=%s", "singleId", ActivityLauncher.getSingleUserId(),
                                "deviceId", ActivityLauncher.getDeviceId(), "pairs", reqFormat), null);

                if (response == null) {
                    throw new Exception("Permit upload returned null response");
                }

                // The reply holds the server's byte count for this file as a long, followed by a
                // status byte.
                ByteReader reader = (ByteReader) response;
                item.size = reader.readLong();
                item.status = reader.readByte();

                requestFailed = false;

            } catch (Exception e) {
                exception = e;
            }

            if (requestFailed) {

                Crashlytics.log("HttpFilePermit Exception");
                AppLogger.logError(exception, null);

                if (exception instanceof HttpException) {
                    HttpException ex = (HttpException) exception;
                    int statusCode = ex.getStatusCode();
                    // Only 406 and 413 drop the batch; every other failure, including a null reply
                    // or a network error, returns "cancel".
                    if (statusCode == 406 || statusCode == 413) {
                        return "dropped";
                    }
                }
                return "cancel";
            }

            if (cancelled) {
                return "cancel";
            }

            String result;
            // The local length is read again after the permit, so a file that changed size in
            // between is compared at its current length.
            long fileLength = item.file.length();
            // Status 1 counts as done only when the server size equals the local length; a
            // 1000-byte file reported as 800 drops the batch.
            if (item.status == 1) {
                if (item.size == fileLength) {
                    item.progress = 100;
                    updateProgress(item.key , item.progress);
                } else {
                    result = "dropped";
                    return result;
                }

            } else {
                // If the server's partial copy is longer than the local file, it cannot be resumed
                // and the batch is dropped.
                if (item.status == 2) {
                    if (fileLength < item.size) {
                        result = "dropped";
                        return result;
                    }
                }

                // Uploads when the server holds part of the file or reports size 0. Any other
                // status with a nonzero size moves on with no upload and no progress update.
                if (item.status == 2 || item.size == 0) {
                    result = uploadItem(item);
                    if (!"success".equals(result)) {
                        return result;
                    }
                }
            }
        }

        if (listener != null) {
            listener.onProgress(100);
        }

        return "success";
    }


    /**
     * Sets the flag first, then closes the running uploader unless it has finished or was already
     * cancelled.
     */
    public void cancel() {
        cancelled = true;
        FileUploader uploader = currentUpload;
        if (uploader != null) {
            if (!uploader.finished && !uploader.cancelled) {
                uploader.cancelled = true;
                uploader.closeQuietly();
            }
        }
    }

    /**
     * Notifies the progress listener regarding upload progress.
     *
     * @param key     the relative path of the file
     * @param progress the completion percent
     */
    public void updateProgress(String key, int progress) {
        // Average of all items with integer division: four items at 100, 100, 0 and 0 report 50.
        UploadItem uploadItem = items.get(key);
        if (uploadItem != null) {
            uploadItem.progress = progress;

            int percent = 0;
            for (UploadItem item : items.values()) {
                percent += item.progress;
            }

            if (listener != null) {
                listener.onProgress(percent / items.size());
            }
        }
    }

    /**
     * currentUpload is published before cancelled is checked, while cancel sets cancelled before
     * reading currentUpload. A cancel that races with this method is therefore seen either here or
     * in cancel. The server-reported size goes to FileUploader with the item.
     */
    public final String uploadItem(UploadItem item) {
        currentUpload = new FileUploader(item.key, item.file, item.folderId, item.file.getName(), item.size, this);
        if (cancelled) {
            FileUploader uploader = currentUpload;
            if (!uploader.finished && !uploader.cancelled) {
                uploader.cancelled = true;
                uploader.closeQuietly();
            }
        }
        return currentUpload.upload();
    }
}
