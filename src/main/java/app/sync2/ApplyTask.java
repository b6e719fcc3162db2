/*
 * Sends each ItemEntry to a target conversation as a QuoteItem, pairing it with the ChatCache
 * entry looked up for the source Token held in account.
 */
package app.sync2;

import app.chat.menu.ChatCache;
import app.chat.send.QuoteItem;
import app.library.tree.ItemEntry;
import app.media.ComparablePlayable;
import app.token.Token;

public final class ApplyTask implements Runnable {
    public final Token account;
    public final ItemEntry[] records;
    public final Token target;

    public ApplyTask(Token sourceConversation, ItemEntry[] playables, Token targetConversation) {
        this.account = sourceConversation;
        this.records = playables;
        this.target = targetConversation;
    }

    @Override
    public void run() {
        // Looked up once before the loop, so every record is quoted against the same entry.
        ComparablePlayable entry = ChatCache.getEntry(this.account);
        for (ItemEntry record : this.records) {
            new QuoteItem(record, entry).sendTo(this.target);
        }
    }
}
