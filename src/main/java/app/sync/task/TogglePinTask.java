/*
 * Toggles one poll id's membership in the sync service's lruStorage, then broadcasts a refresh for
 * that id.
 */
package app.sync.task;

import app.sync2.SyncService;
import app.token.Token;

/**
 * Stars a post, or takes the star off when it has one. Starred posts are kept in the recent-polls
 * set of the local store.
 */
public final class TogglePinTask implements Runnable {
    public final Token pollId;

    public TogglePinTask(Token pollId) {
        this.pollId = pollId;
    }

    @Override
    public void run() {
        // Membership decides the direction: an id that is present is removed, and an absent one is
        // added.
        if (SyncService.INSTANCE.lruStorage.contains(this.pollId)) {
            SyncService.INSTANCE.lruStorage.remove(this.pollId);
        } else {
            SyncService.INSTANCE.lruStorage.add(this.pollId);
        }
        // The broadcast runs on both branches, so the star shows or clears either way.
        SyncService.INSTANCE.loadTracker.broadcastPollRefresh(this.pollId);
    }
}
