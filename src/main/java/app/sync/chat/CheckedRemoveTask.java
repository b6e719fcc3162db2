/*
 * A Runnable that checks the recent chat list when it runs, and unsubscribes the poll chat through
 * SyncChatHandler only when the chat id is absent from that list.
 */
package app.sync.chat;

import app.sync2.SyncService;
import app.token.Token;

/**
 * Stops following a poll chat, unless the user keeps it among the recent chats.
 */
public final class CheckedRemoveTask implements Runnable {
    public final Token chatId;

    public CheckedRemoveTask(Token chatId) {
        this.chatId = chatId;
    }

    @Override
    public void run() {
        if (!SyncService.INSTANCE.recentChatCentral.hasRecentChat(this.chatId)) {
            SyncChatHandler.unsubscribePollChat(this.chatId);
        }
    }
}
