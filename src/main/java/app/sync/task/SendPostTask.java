/*
 * Looks up stored art by id and wraps its definition with the sender's answer into a PollItem. It
 * then stamps the facet as the post's origin and dispatches it once to the chosen recipients.
 */
package app.sync.task;

import app.chat.send.PollItem;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AppLogger;

import evralio.cache.EvraLioEntry;

/**
 * Sends a post built from stored poll art together with the sender's own answer: the picked
 * option indexes and the value entered for each. It goes to the chosen subscribers, or to the chat
 * it was filled in from; facetId names the chat the post is sent on behalf of.
 */
public final class SendPostTask implements Runnable {
    public final Token artId;
    public final int[] indexes;
    public final String[] values;
    public final Token chatId;
    public final Token facetId;
    public final Token[] subscribers;

    public SendPostTask(Token artId, int[] indexes, String[] values, Token chatId, Token facetId, Token[] subscribers) {
        this.artId = artId;
        this.indexes = indexes;
        this.values = values;
        this.chatId = chatId;
        this.facetId = facetId;
        this.subscribers = subscribers;
    }

    @Override
    public void run() {
        // Casting a null result succeeds, so the null check below still catches a missing art
        // entry.
        EvraLioEntry art = (EvraLioEntry) SyncService.INSTANCE.evraLioCentral.getEvraLio(this.artId);
        // Without stored art there is nothing to build, so the send is logged and dropped; nothing
        // here retries it.
        if (art == null) {
            AppLogger.logInfo("SendPostTask, no stored art %s", this.artId);
            return;
        }
        PollItem post = new PollItem(art.definition, this.indexes, this.values);
        post.originKey = this.facetId;
        // Null or empty subscribers fall back to the one chat the form came from; for example, a
        // subscribers array of length 0 gives recipients {chatId}.
        Token[] recipients = this.subscribers != null && this.subscribers.length > 0
                ? this.subscribers : new Token[]{this.chatId};
        post.dispatch(recipients);
    }
}
