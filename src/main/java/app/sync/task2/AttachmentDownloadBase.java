package app.sync.task2;

import contact.ProtocolConstants;
import app.chat.store.ChatMessage;
import app.poll.db.DbPollCentral;
import app.presence.state.ProgressRecord;
import app.sync.transfer.BatchUploader;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;
import app.ui.AndroidUtils;

/**
 * Shared flow for attachment downloads. It checks network policy and message state, runs a
 * BatchUploader, and finishes exactly through finish.
 */
public abstract class AttachmentDownloadBase extends Task
    implements BatchUploader.BatchListener, NetworkTask {

    /** The contact name */
    public final Token contact;

    /** The message id */
    public final long messageId;

    /** The auto download flag */
    public final boolean autoDownload;

    /** The batch upload handling the media file download */
    public volatile BatchUploader downloader;

    /** The progress listener */
    public volatile ProgressRecord progressListener;

    /** THe completed flag */
    public volatile boolean completed;

    /**
     * Ctor
     * @param contact The contact name
     * @param messageId The message id
     * @param autoDownload The auto download flag
     * @param key The task key
     */
    public AttachmentDownloadBase(Token contact,
                                  long messageId,
                                  boolean autoDownload,
                                  TaskKey key) {
        super(TaskPriority.LOW, key);
        this.messageId = messageId;
        this.contact = contact;
        this.autoDownload = autoDownload;
    }

    /** Adds the target file to the downloader */
    public abstract void saveFile();

    /**
     * Gets the download media type
     */
    public abstract byte getMediaType();

    /**
     * Gets the file key used for tracking progress
     * @return File key
     */
    public abstract String getFileKey();

    /**
     * Finishes the task
     */
    public final void finish(boolean cancel) {

        // If the task was not completed, reset the message download state
        if (!completed && !cancel) {
            // An unfinished, uncancelled download resets the message flags using 18 and 19, the
            // same values doWork accepts as valid.
            SyncService.INSTANCE.messages.setMessageState(contact, messageId,
                (byte) 18,
                (byte) 19);
        }

        // Clean up the progress listener
        if (progressListener != null) {
            progressListener.setTask(null);
            SyncService.INSTANCE.progressRegistry.remove(getFileKey());
            progressListener = null;
        }

        // Remove the task from the queue
        super.removeFromQueue();

        // Refresh the message entry
        SyncService.INSTANCE.loadTracker.broadcastMessageRefresh(contact, messageId);

        // Process pending download requests
        if (completed) {
            // Only a successful download triggers processing of the next pending attachments.
            SyncCentral.downloadAttachments();
        }
    }

    /** {@inheritDoc} */
    public void cancel() {
        // Only the first cancel reaches the transfer, but every call still goes through
        // removeFromQueue.
        if (!cancelled) {
            cancelled = true;
            if (downloader != null) {
                downloader.cancelled = true;
                if (downloader.currentUpload != null) {
                    downloader.currentUpload.cancel();
                }
            }
        }
        removeFromQueue();
    }

    /** {@inheritDoc} */
    public void removeFromQueue() {
        // If the task is not cancelled, it finishes at once as cancelled. If it is cancelled,
        // finishing is posted to the sync thread with cancel set to false, so the message state
        // gets reset.
        if (!cancelled) {
            finish(true);

        } else {
            SyncService.postNormal("TaskAttachmentDownloadBase.endTask", new Runnable() {
                public void run() {
                    finishTask(AttachmentDownloadBase.this, false);
                }
            });
        }
    }

    /** {@inheritDoc} */
    public void doWork() {

        boolean isPollReusable = false;
        if (ProtocolConstants.isPollToken(contact)) {
            isPollReusable = DbPollCentral.isReusable(contact);
        }

        // Media type 40 takes its reusable state from the poll named in the cached message's
        // content key.
        if (!isPollReusable && 40 == getMediaType()) {
            ChatMessage message = SyncService
                .INSTANCE
                .messages
                .getCachedMessage(contact, messageId);

            if (message != null) {
                Token pollJid = Token.parseTokenOrNull(message.contentKey);
                isPollReusable = DbPollCentral.isReusable(pollJid);
            }
        }

        // Check download is allowed for this contact / media type
        if (autoDownload ||
            AndroidUtils.canUseNetworkFor(getMediaType(), isPollReusable)) {

            // Validate the message accept state. This check is performed in order to cancel
            // any pending downloads for messages that have been canceled in the meantime
            byte[] messageState = SyncService.INSTANCE.messages
                .loadFlags(contact, messageId);

            // Flags of 18 or 19 mean the download is still wanted. Null flags or any other value
            // end the task.
            boolean messageStateValid =
                messageState != null &&
                    (messageState[1] == 18 ||
                        messageState[1] == 19);

            if (messageStateValid) {
                // Create the uploader handling the actual download
                downloader = new BatchUploader(this);

                // Add the files to download
                saveFile();

                // Entry point to track the transfer progress
                progressListener = SyncService.INSTANCE.progressRegistry
                    .getOrCreate(getFileKey());
                progressListener.setTask(this);
                SyncService.INSTANCE.loadTracker.broadcastMessageRefresh(contact, messageId);

                // Before download was started, was this task cancelled?
                // Propagate the cancel state to the started download task
                if (cancelled) {
                    // Catches a cancel that arrived after the check above but before the transfer
                    // began.
                    downloader.cancelled = true;
                    if (downloader.currentUpload != null) {
                        downloader.currentUpload.cancel();
                    }
                }

                // Perform the download
                String status = downloader.uploadAll();
                switch (status) {
                    case "success":
                        completed = true;
                        acceptDownload(false);
                        break;

                    case "not found":
                        // A missing file still ends the task, with the read state accepted.
                        acceptDownload(true);
                        break;

                    default:
                        // Any other status counts as failure. cancel already calls
                        // removeFromQueue, so this path removes twice.
                        cancel();
                        removeFromQueue();
                        break;
                }

            } else {
                // The download task has been canceled. Dismiss it
                removeFromQueue();
            }
        } else {
            // Skip download
            removeFromQueue();
        }
    }

    /** {@inheritDoc} */
    public void onProgress(int percentage) {
        // Refreshes the entry only when the progress record reports a visible change.
        if (!cancelled && progressListener != null) {

            // Check if progress has to be updated
            boolean updateTracker = progressListener.setProgress(percentage);
            if (updateTracker) {
                SyncService.INSTANCE.loadTracker.broadcastMessageRefresh(contact, messageId);
            }
        }
    }

    /**
     * Updates the message download state and ends the task
     */
    public void acceptDownload(final boolean accept) {

        // Posted to the sync thread, so the read state updates before the task leaves the queue.
        SyncService.postNormal("TaskAttachmentDownloadBase.doAcceptDownload", new Runnable() {
            public void run() {
                // Update the download state
                SyncService.INSTANCE.messages
                    .setFlagsForRead(contact, messageId, accept);
                removeFromQueue();
            }
        });
    }

    /** {@inheritDoc} */
    public void onComplete(String filePath, String fileKey) {
        SyncService.INSTANCE.loadTracker.broadcastMessageRefresh(contact, messageId);
    }

    /**
     * Finishes the task
     * @param task The task for which to handle completion
     * @param canceled The cancelled flag
     */
    public static void finishTask(AttachmentDownloadBase task, boolean canceled) {
        task.finish(canceled);
    }

}
