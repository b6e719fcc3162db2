/*
 * Creates a group or channel through the GroupCreateRpc built in the constructor, uploading an
 * avatar first when one is given. step carries progress between doWork calls, so the work can span
 * more than one run. The RPC id is allocated once, at construction.
 */
package app.tasks;

import app.util.StringUtils;
import app.sync2.SyncService;
import app.sync.transfer.FileUploader;
import app.sync.request.GroupCreateRpc;
import app.sync.request.RpcManager;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AndroidUtils;
import app.token.Token;
import app.util.FileUtils;

import com.lorvalix.R;

import java.io.File;

public class CreateGroupTask extends Task {

    /**
     * START may upload the avatar, PROFILE_UPLOAD means ready to send, and SUCCESS means sent.
     */
    public enum Step {START, PROFILE_UPLOAD, SUCCESS}

    public GroupCreateRpc request;
    public File avatar;
    public Step step;

    public CreateGroupTask(final String groupName, final String ownerName, String description, final File avatar, Token[] participants, boolean isChannel, String tags, boolean showChat) {
        // The key combines kind and name, so a group and a channel with the same name get
        // different keys.
        super(TaskPriority.HIGH, new TaskKey(isChannel ? "channel" : "group", groupName));
        // Only the avatar's file name goes into the request; the file itself is uploaded in
        // doWork.
        request = new GroupCreateRpc(RpcManager.allocateId(), groupName, ownerName, avatar == null ? null : avatar.getName(), description, isChannel, tags, participants, showChat);
        step = Step.START;
        this.avatar = avatar;
    }

    @Override
    public String getTaskName() {
        return "TaskGroupCreate";
    }

    @Override
    public void doWork() {
        if (step == Step.START) {
            if (avatar == null) {
                // Without an avatar the upload is skipped, and the recursive call sends the
                // request in this same run.
                step = Step.PROFILE_UPLOAD;
                doWork();
            } else {
                String name = avatar.getName();
                // Uploaded under "profile/" followed by the file name.
                String remote = StringUtils.concat("profile", "/", name);
                final FileUploader uploader = new FileUploader(remote, avatar, "profile", name, 0L, null);
                // Any result other than the string "success" counts as failure.
                if (uploader.upload().equals("success")) {
                    step = Step.PROFILE_UPLOAD;
                    // Unlike the no-avatar path, this run does not send; submit() is called with
                    // step already advanced.
                    submit();
                } else {
                    AndroidUtils.showToast(R.string.str_service_not_reachable_please_try_later, new Object[0]);

                    // On failure the local avatar and the cached profile file for the request's
                    // owner id are both deleted, and the task is dropped without sending.
                    FileUtils.deleteFile(avatar);
                    SyncService service = SyncService.INSTANCE;
                    FileUtils.deleteFile(service.attachmentCache.profileFile(request.ownerId));
                    removeFromQueue();
                }
            }
        } else if (step == Step.PROFILE_UPLOAD) {
            request.send();
            // Once SUCCESS, further calls do nothing, so the request is sent only once. The task
            // then leaves the queue, which would otherwise drop the next create of that name.
            step = Step.SUCCESS;
            removeFromQueue();
        }
    }
}
