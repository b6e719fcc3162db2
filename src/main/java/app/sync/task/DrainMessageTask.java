/*
 * Runs once per post: writes the poll to the store and then to the cache, optionally broadcasts a
 * refresh for the poll's creator, and always reports the outcome to the callback if one was given.
 */
package app.sync.task;

import app.poll.vote.PollState;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AppLogger;

import com.lorvalix.view.main.DeepLinkActivity;

/**
 * Adds a post that arrived outside a chat (such as from a deep link) to the local poll store, then
 * tells the caller whether it could be shown. With notify set, the screens showing the post are
 * refreshed as well.
 */
public final class DrainMessageTask implements Runnable {
    public final Token chatId;
    public final PollState poll;
    public final boolean notify;
    public final DeepLinkActivity.Listener callback;

    public DrainMessageTask(Token chatId, PollState poll, boolean notify, DeepLinkActivity.Listener callback) {
        this.chatId = chatId;
        this.poll = poll;
        this.notify = notify;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean success = false;
        try {
            if (this.poll != null) {
                SyncService.INSTANCE.dbPollCentral.store.putPoll(this.poll);
                SyncService.INSTANCE.dbPollCentral.cache.put(this.poll);
                // success is set before the refresh broadcast, so a failure while notifying is
                // logged but still reported as success.
                success = true;
                if (this.notify) {
                    SyncService.INSTANCE.loadTracker.broadcastPollRefresh(this.poll.getCreatorId());
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e, "DrainMessageTask, chatId = %s", this.chatId);
        }
        // Called even when the poll is null or storing failed, in which case it receives false.
        if (this.callback != null) {
            this.callback.onPreviewResult(success);
        }
    }
}
