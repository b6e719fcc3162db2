/*
 * Runs the watermark update for one post on the sync service's store. Screens are refreshed only
 * when that update reports a change.
 */
package app.sync.task;

import app.sync2.SyncService;
import app.token.Token;

/**
 * The user has seen a post's comments: its watermark moves up to the current counts, so the
 * new-comment badges go away.
 */
public final class RefreshTask implements Runnable {
    public final Token pollId;

    public RefreshTask(Token pollId) {
        this.pollId = pollId;
    }

    @Override
    public void run() {
        // The broadcast runs only when tryUpdate returns true, so a post whose counts did not move
        // causes no refresh.
        if (SyncService.INSTANCE.dbPollCentral.tryUpdate(this.pollId)) {
            SyncService.INSTANCE.loadTracker.broadcastPollRefresh(this.pollId);
        }
    }
}
