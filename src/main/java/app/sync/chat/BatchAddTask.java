/*
 * A Runnable that passes its poll ids to SyncChatHandler.subscribePolls, which subscribes each
 * poll not yet followed on this connection.
 */
package app.sync.chat;

import app.token.Token;

/**
 * Follows the results of the polls shown in a chat.
 */
public final class BatchAddTask implements Runnable {
    public final Token[] pollIds;

    public BatchAddTask(Token[] pollIds) {
        this.pollIds = pollIds;
    }

    @Override
    public void run() {
        SyncChatHandler.subscribePolls(this.pollIds);
    }
}
