/*
 * Clears the mute for a Token, adds it to the contacts, and broadcasts a singles refresh, plus a
 * recents refresh when the recent chat list holds that Token.
 */
package app.sync2;

import app.token.Token;

public final class UpdateTask implements Runnable {
    public final Token account;

    public UpdateTask(Token account) {
        this.account = account;
    }

    @Override
    public void run() {
        SyncCentral.clearMuted(this.account);

        // Read before addContact runs, so the decision reflects the state as it was beforehand.
        boolean shouldBroadcastRecentsRefresh = SyncService.INSTANCE.recentChatCentral.containsChat(this.account);

        SyncService.INSTANCE.contacts.addContact(this.account);
        if (shouldBroadcastRecentsRefresh) {
            SyncService.INSTANCE.loadTracker.broadcastRecentsRefresh();
        }
        SyncService.INSTANCE.loadTracker.broadcastSinglesRefresh();
    }
}
