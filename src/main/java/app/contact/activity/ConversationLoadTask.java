/*
 * Looks up the tokens that depend on a conversation in the poll store and sends them in a
 * PollVotesMatcherRequest, together with the current single user id and with id as the callback
 * id.
 */
package app.contact.activity;

import java.util.List;

import app.token.Token;
import app.sync2.SyncService;
import app.sync.request.PollVotesMatcherRequest;
import app.ui.util.ActivityLauncher;

public final class ConversationLoadTask implements Runnable {
    public final Token conversation;
    public final long id;

    public ConversationLoadTask(Token conversation, long id) {
        this.conversation = conversation;
        this.id = id;
    }

    @Override
    public void run() {
        SyncService appHandler = SyncService.INSTANCE;
        List<Token> contacts = appHandler.dbPollCentral.getDependents(conversation);
        // Sized from the list so toArray fills it in place; an empty list gives a zero-length
        // array.
        Token[] members = new Token[contacts.size()];
        contacts.toArray(members);
        long callbackId = id;
        Token userId = ActivityLauncher.getSingleUserId();
        new PollVotesMatcherRequest(callbackId, userId, members).send();
    }
}
