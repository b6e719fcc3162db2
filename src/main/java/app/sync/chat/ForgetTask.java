/*
 * A Runnable whose run drops the poll id from the poll-data set and sends the unsubscribe through
 * SyncChatHandler.
 */
package app.sync.chat;

import app.token.Token;

/**
 * Stops following a poll's results.
 */
public final class ForgetTask implements Runnable {
    public final Token pollId;

    public ForgetTask(Token pollId) {
        this.pollId = pollId;
    }

    @Override
    public void run() {
        SyncChatHandler.unsubscribePollData(this.pollId);
    }
}
