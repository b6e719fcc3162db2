package app.sync.task2;

import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync2.SyncService;

import java.util.LinkedList;

/** Loads the sub-poll list for a poll attachment download task */
public class ProfileLoader implements Runnable {

    /** The poll form attachment download task */
    public final AttachmentDownloadPollTask task;

    /**
     * Ctor
     * @param task The attachment task
     */
    public ProfileLoader(AttachmentDownloadPollTask task) {
        this.task = task;
    }

    /**
     * Fills the poll task's sub-poll list and resubmits it. If the poll is gone, the task is
     * cancelled instead.
     */
    @Override
    public void run() {
        // Fetch the poll state
        PollStateView pollStateView = SyncService.INSTANCE.dbPollCentral.fetch(this.task.pollId);

        // The poll is not available, cancel the task
        if (pollStateView == null) {
            task.cancel();
            task.removeFromQueue();
            return;
        }

        // Store sub-poll jids
        task.subPolls = new LinkedList<>();
        // Assumes the fetched view is a PollState holding a Template, and the casts fail
        // otherwise.
        Template Definition = (Template) ((PollState) pollStateView).getRecord();
        Definition.group.collectValues(task.subPolls);

        // Submit the task again
        task.submit();
    }
}
