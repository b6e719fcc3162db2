/*
 * Uploads a poll's files and then sends its vote, reporting state through a shared status
 * reporter. doWork loads the poll (handing a miss to LoadPollRunnable), copies asset files into
 * the cache, and either sends a PollHasRequest when the poll has a creation time, or uploads the
 * files with a ResumableUploader and sends a PollVoteSendRequest on success. Upload progress lives
 * in a registry record keyed by the poll item. removeFromQueue releases resources at once unless
 * the task is cancelled, in which case the release is posted to the normal queue.
 */
package app.sync.task2;

import app.form.content.ContentPart;
import app.form.logic.Template;
import app.chat.store.EventBuffer.PendingJids;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.presence.state.ProgressRecord;
import app.sync.model.SyncConstants;
import app.sync.request.PollHasRequest;
import app.sync.request.PollVoteSendRequest;
import app.sync.request.RpcManager;
import app.sync.transfer.ResumableUploader;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.FileUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PollUploadTask extends Task implements ResumableUploader.ProgressListener, NetworkTask, PollVoteSendRequest.PollSendListener, PollHasRequest.PollTarget {

    public Token pollItem;
    public PollStateView poll;
    public ProgressRecord transfer;
    /**
     * Clearing running or setting dropped keeps releaseResources from marking the statuses with
     * state 2.
     */
    public volatile boolean dropped, running = true;
    public final PendingJids statusReporter;
    public boolean skipUpload, resumable;
    public ResumableUploader uploader;

    public PollUploadTask(PendingJids statusReporter, Token pollItem) {
        super(TaskPriority.NORMAL, new TaskKey("PollUpload", String.valueOf(pollItem)));
        this.statusReporter = statusReporter;
        this.pollItem = pollItem;
    }

    @Override
    public void cancel() {
        // The guard cancels the uploader only on the first call; dequeuing runs on every call.
        if (!cancelled) {
            cancelled = true;
            if (uploader != null) uploader.cancel();
        }
        removeFromQueue();
    }

    @Override
    public synchronized void removeFromQueue() {
		// Not cancelled: release now with delayedPublish true, which skips the state-2 update.
		// Cancelled: release later with delayedPublish false, which applies it unless running is
		// false or dropped is set.
		if(!cancelled) {
            releaseResources(true);
        } else {
            SyncService.postNormal("TaskPollUpload.endTask", new Runnable() {
                @Override
                public void run() {
                    PollUploadTask.finishTask(PollUploadTask.this, false);
                }
            });
        }
    }

    @Override
    public void doWork() {
        // If removeUnsupported returns false, the task is only dequeued.
        if (statusReporter.removeUnsupported()) {
            if (poll == null) {
                poll = SyncService.INSTANCE.dbPollCentral.lookup(pollItem);
                // doWork returns here without dequeuing; LoadPollRunnable then fetches the poll
                // and resubmits or dequeues.
                if (poll == null) { //Try again
                    TaskExecutor.execute("TaskPollUpload.loadPoll", new LoadPollRunnable(this), TaskExecutor.Priority.NORMAL);
                    return;
                }
            }
            //Move files to the right cache
            List<ContentPart> parts = new LinkedList<>();
            // poll must be a PollState whose record is a Template, or these casts throw
            // ClassCastException.
            Template template = (Template) ((PollState) poll).getRecord();
            template.group.collectValues(parts);
            // When a part's cache file is missing but its asset file exists, the asset is copied
            // over so the uploader finds it below.
            for (ContentPart part : parts) {
                File cacheFile = ActivityLauncher.getCacheFile(part, false);
                if (!cacheFile.exists()) {
                    File assetFile = ActivityLauncher.getCacheFile(part, true);
                    if (assetFile.exists()) FileUtils.copyFile(assetFile, cacheFile);
                }
            }
            // With a positive creation time and skipUpload false, the server is asked first;
            // skipUpload true or a creation time of zero or less goes straight to the upload.
            if (((PollState) poll).getCreationTime() > 0 && !skipUpload) {
                // Only enterprise polls send the template keys; others send null.
                final Token keys = ((PollState) poll).hasEnterprise() ? template.getKeys() : null;
                new PollHasRequest(RpcManager.allocateId(), pollItem, keys, this).send();
            } else {
                uploader = new ResumableUploader(this);
                for (ContentPart part : parts)
                    uploader.addFile(SyncConstants.typeName(part.tag), ActivityLauncher.getCacheFile(part, false));
                // Keyed by the poll item's string form, matching the removal in releaseResources.
                transfer = SyncService.INSTANCE.progressRegistry.getOrCreate(String.valueOf(pollItem));
                transfer.setTask(this);
                statusReporter.publish();
                // A cancel that arrived before the uploader existed only set the flag, so the new
                // uploader is cancelled here before uploadAll.
                if (cancelled) uploader.cancel();
                switch (uploader.uploadAll()) {
                    case "success":
                        // fullVote is false only for an enterprise poll with resumable set.
                        boolean fullVote = !((PollState) poll).hasEnterprise() || !resumable;
                        new PollVoteSendRequest(RpcManager.allocateId(), poll, fullVote, this).send();
                        break;
                    case "dropped":
                        // Set before posting, so the later release skips the state-2 update.
                        dropped = true;
                        SyncService.postNormal("TaskPollUpload.doDrop", new PollDropRunnable(this));
                        break;
                    default:
                        removeFromQueue();
                }
            }
        } else
            removeFromQueue();
    }

    public void stopPolling() {
        // Clearing running first stops releaseResources from marking the statuses with state 2.
        running = false;
        removeFromQueue();
    }

    public void abortPolling() {
        running = false;
        removeFromQueue();
    }

    @Override
    public void onProgress(int percent) {
        // Publishes only when setProgress reports a change, and never once the task is cancelled.
        if (!cancelled && transfer != null && transfer.setProgress(percent)) statusReporter.publish();
    }

    @Override
    public String getTaskName() {
        return "TaskPollUpload";
    }

    /**
     * Detaches and removes the progress record, dequeues through the base class, sends unsent
     * messages and publishes.
     */
    public final void releaseResources(boolean delayedPublish) {
        if (!delayedPublish && running && !dropped)
            statusReporter.updateAll((byte) 1, (byte) 2);
        if (transfer != null) {
            transfer.setTask(null);
            SyncService.INSTANCE.progressRegistry.remove(String.valueOf(pollItem));
            transfer = null;
        }
        // Calls Task's version directly, skipping this class's cancelled check, so the release
        // does not repeat.
        super.removeFromQueue();
        SyncCentral.sendUnsentMessages();
        statusReporter.publish();
    }

    public static void finishTask(PollUploadTask task, boolean delayedPublish) {
        task.releaseResources(delayedPublish);
    }

}
