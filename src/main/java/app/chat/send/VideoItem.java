/*
 * Sends a video file with type byte 35, resolving a URI to a local file path in the constructor
 * and checking its size. The size check is overridden so that an oversized file kept in app
 * storage is deleted. sendAll creates the thumbnail in a posted task and only then enqueues a
 * SendVideoEvent for all recipients. describeFile reports a stored copy's name, length and video
 * dimensions.
 */
package app.chat.send;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.form.content.SizePart;
import app.media.ComparablePlayable;
import app.sync2.SyncService;
import app.task.send.SendVideoEvent;
import app.token.Token;
import app.ui.AndroidUtils;

import com.lorvalix.R;

import java.io.File;

public class VideoItem extends MessageSender {
    public final File file;
    public String extension;

    public VideoItem(File file, ComparablePlayable heapObject) {
        // A null File becomes a null Uri, which the other constructor reports as unreadable.
        this(file == null ? null : Uri.fromFile(file), heapObject);
    }

    @Override
    public boolean isSizeAllowed(long size) {
        // Only a file inside app storage is deleted on rejection, and a file elsewhere is left
        // alone.
        if (!super.isSizeAllowed(size)) {
            if (SyncService.INSTANCE.attachmentCache.isFileInAppStorage(this.file)) {
                this.file.delete();
            }

            return false;
        } else {
            return true;
        }
    }

    public VideoItem(Uri dataSource, ComparablePlayable heapObject) {
        super((byte) 35);

        this.message = heapObject;

        if (dataSource != null) {
            this.extension = MimeTypeMap.getFileExtensionFromUrl(dataSource.toString());
            // assigned before the size check, which may delete the cached file
            file = new File(AndroidUtils.getFilePathFromUri(dataSource));

            // A missing file falls through to the unreadable status, as does a null source.
            if (file.exists()) {
                this.isSizeAllowed(file.length());
                return;
            }
        } else {
            file = null;
        }

        this.setStatusFromResource(R.string.str_could_not_read_media);
    }

    @Override
    public String getExtension() {
        return this.extension;
    }

    @Override
    public boolean sendAll(final Token[] recipientKeys) {
        // The thumbnail is made in a posted task, so true is returned before the outcome is known.
        // A null thumbnail is only shown as a toast, and nothing is enqueued.
        SyncService.postNormal("DocVideo.reallySend", new Runnable() {
            @Override
            public void run() {
                Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(VideoItem.this.file.getPath(), 2);

                if (videoThumbnail == null) {
                    AndroidUtils.showToast(R.string.str_could_not_read_media);
                } else {
                    SyncService.INSTANCE.downloadQueue.enqueue(new SendVideoEvent(recipientKeys, VideoItem.this.file, videoThumbnail, VideoItem.this.getPayload()));
                }

            }
        });
        return true;
    }

    public String describeFile(File placeholder) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int mediaWidth = 0;
        int mediaHeight = 0;
        try {
            retriever.setDataSource(placeholder.getAbsolutePath());
            // A missing or non-numeric value makes parseInt throw, and the catch below absorbs it.
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            mediaWidth = width;
            mediaHeight = height;
        } catch (RuntimeException e) {
            // left at 0 by 0
        } finally {
            try {
                // release runs whether or not reading the metadata succeeded.
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }

        return new SizePart(placeholder.getName(), placeholder.length(), mediaWidth, mediaHeight).serialize();
    }
}
