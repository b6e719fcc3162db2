package app.sync.task2;

import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.token.Token;
import app.task.core.TaskKey;
import app.ui.AndroidUtils;
import app.util.TextUtils2;

import java.io.File;

/**
 * Downloads one message attachment. Sticker attachments (media type 39) are copied from the local
 * sticker pack when possible.
 */
public class AttachmentDownloadTask extends AttachmentDownloadBase {

    /** The media type */
    public final byte mediaType;

    /** The attachment key */
    public final String attachmentKey;

    /** The file size */
    public final long fileSize;

    /** The local target file */
    public final File file;

    /**
     * Ctor
     * @param contact The contact name
     * @param messageId The message identifier
     * @param mediaType The media type
     * @param attachmentKey The attachment key. If null is passed, a new key will be generated
     * @param fileSize The file size in bytes
     * @param autoDownload If enabled, the attachment will be downloaded regardless of
     *                     the user settings
     */
    public AttachmentDownloadTask(Token contact,
                                  long messageId,
                                  byte mediaType,
                                  String attachmentKey,
                                  long fileSize,
                                  boolean autoDownload,
                                  boolean useTemp) {
        // Generate new loader key
        super(
            contact,
            messageId,
            autoDownload,
            new TaskKey(
                "AttachmentDownload",
                attachmentKey == null ?
                    AndroidUtils.generateRandomId() :
                    attachmentKey
            )
        );
        this.mediaType = mediaType;
        this.attachmentKey = attachmentKey;
        this.fileSize = fileSize;

        // Use either the temp file or the regular attachment file as output
        if (useTemp) {
            this.file = SyncService.INSTANCE.attachmentCache
                .typedCacheFile(mediaType, attachmentKey);

        } else {
            this.file = SyncService.INSTANCE.attachmentCache
                .privateTypedFile(mediaType, attachmentKey);
        }
    }

    /** {@inheritDoc} */
    public void doWork() {

        // Accept downloading of media file
        if (file == null) {
            // A null target file completes the task as not accepted, without any network access.
            acceptDownload(false);
            return;
        }

        // Handle stickers
        boolean success = false;
        if (mediaType == 39) {
            if (file.exists()) {
                success = true;

            } else {
                // A sticker key must have at least three "/" parts; fewer cause an
                // ArrayIndexOutOfBounds error here.
                String[] split = TextUtils2.tokenize(attachmentKey, "/");
                File stickerFile =
                    SyncService.INSTANCE.attachmentCache.subFile(split[0], split[1], split[2]);

                File outDirectory = file.getParentFile();
                // Copies only if the pack file exists and the output folder exists or can be
                // created. Otherwise the task falls back to a network download.
                if (stickerFile.exists() && (outDirectory.exists() || outDirectory.mkdirs())) {
                    success = AndroidUtils.saveFile(null, stickerFile, file);
                }
            }
        }

        // Accept download sticker file
        if (success) {
            acceptDownload(false);

        } else {
            super.doWork();
        }
    }

    /** {@inheritDoc} */
    public void saveFile() {

        // Audio-like media is downloaded as a temp file.
        boolean temp = SyncConstants.isAudioLike(mediaType);

        if (mediaType == 39) {
            String[] split = TextUtils2.tokenize(attachmentKey, "/");
            // The sticker server path adds the first two key parts to the type name.
            String typeName = SyncConstants.typeName(mediaType) + "/" + split[0] + "/" + split[1];
            downloader.addFile(typeName, file, temp, fileSize);

        } else {
            String typeName = SyncConstants.typeName(mediaType);
            downloader.addFile(typeName, file, temp, fileSize);
        }
    }

    /** {@inheritDoc} */
    public byte getMediaType() {
        return mediaType;
    }

    /** {@inheritDoc} */
    public String getFileKey() {
        return attachmentKey;
    }

    /** {@inheritDoc} */
    public String getTaskName() {
        return "TaskAttachmentDownload";
    }
}
