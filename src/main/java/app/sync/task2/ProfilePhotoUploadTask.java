/*
 * Uploads a profile photo in two steps driven by state: START uploads the file under the "profile"
 * folder, then PROFILE_UPLOAD enqueues command 13 with the file name, for the own profile when
 * contact is null or for the given contact otherwise. A progress record keyed "self" or the
 * contact string is created in START and removed by removeFromQueue, which also broadcasts upload
 * completion. A successful upload resubmits the task instead of continuing inline, while a null
 * file goes straight to the command step.
 */
package app.sync.task2;

import app.sync2.SyncService;
import app.task.core.NetworkTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.FileUtils;

import com.lorvalix.R;

import app.sync.transfer.FileUploader;

import java.io.File;

public class ProfilePhotoUploadTask extends Task implements NetworkTask {

    /** The file to upload */
    public File file;

    /** The file name */
    public String fileName;

    /** The request id */
    public long requestId;

    /** The contact to set photo to */
    public Token contact;

    /** The upload state */
    public UploadState state;

    /**
     * The profile photo upload state
     */
    public enum UploadState {
        START,
        PROFILE_UPLOAD
    }

    /**
     * Ctor
     * @param requestId The chat request id
     * @param file The file being uploaded
     * @param contact If specified, the contact to set a photo
     */
    public ProfilePhotoUploadTask(long requestId, File file, Token contact) {
        // IMMEDIATE is the highest priority; keying by target means a second upload for the same
        // target, added through TaskCentral.enqueue while one is pending, is dropped.
        super(TaskPriority.IMMEDIATE, new TaskKey("ProfileUpload", contact == null ?
            "self" : contact.toString()));

        // With a null file both file and fileName stay null, so the command step sends a null
        // name.
        if (file != null) {
            this.file = file;
            this.fileName = file.getName();
        }

        this.requestId = requestId;
        this.contact = contact;
        this.state = UploadState.START;
    }

    /** {@inheritDoc} */
    public void removeFromQueue() {
        // Uses the same naming rule as START so the record created there is the one removed.
        String tokenName = contact == null ? "self" : contact.toString();
        SyncService.INSTANCE.progressRegistry.remove(tokenName);
        SyncService.INSTANCE.loadTracker.broadcastProfilePhotoUploadComplete();
        super.removeFromQueue();
    }

    /** {@inheritDoc} */
    public void doWork() {
        switch (state) {
            case START: {
                String tokenName = contact == null ? "self" : contact.toString();
                SyncService.INSTANCE.progressRegistry.getOrCreate(tokenName);

                if (file == null) {
                    // Nothing to upload, continue with the profile update directly
                    state = UploadState.PROFILE_UPLOAD;
                    // Runs the command step at once on the same thread, without going back through
                    // the queue.
                    doWork();

                } else {
                    String fileName = file.getName();
                    String serverName = "profile" + "/" + fileName;
                    FileUploader uploader = new FileUploader(
                        serverName,
                        file,
                        "profile",
                        fileName,
                        0,
                        null
                    );
                    String status = uploader.upload();

                    if (status.equals("success")) {
                        state = UploadState.PROFILE_UPLOAD;
                        // submit offers the task straight to the executor unless it was cancelled,
                        // in which case it removes itself instead.
                        submit();

                    } else {
                        AndroidUtils.showToast(R.string.str_service_not_reachable_please_try_later);
                        FileUtils.deleteFile(file);
                        // Besides the local file, the cached profile file under the constructor's
                        // file name is deleted.
                        FileUtils.deleteFile(SyncService.INSTANCE.attachmentCache
                            .profileFile(this.fileName));
                        removeFromQueue();
                    }
                }
                break;
            }
            case PROFILE_UPLOAD:

                // Update my personal or some other contact profile photo
                if (contact == null) {
                    ActivityLauncher.enqueueByteCommand(requestId,
                        (byte) 13, fileName, false);

                } else {
                    ActivityLauncher.enqueueCommand(requestId, contact,
                        (byte) 13, fileName);
                }
                // Ends both command branches, clearing progress and broadcasting completion.
                removeFromQueue();
                break;
        }
    }

    /** {@inheritDoc} */
    public String getTaskName() {
        return "TaskProfilePhotoUpload";
    }
}
