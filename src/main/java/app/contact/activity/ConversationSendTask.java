/*
 * Sends a PollVotesMatcherRequest2 when run, built from the callback id, sender, recipient and
 * member tokens given to the constructor; run only copies the fields into locals and passes them
 * through unchanged.
 */
package app.contact.activity;

import app.token.Token;
import app.sync.request.PollVotesMatcherRequest2;

public final class ConversationSendTask implements Runnable {
    public final long id;
    public final Token sender;
    public final Token recipient;
    public final Token[] members;

    public ConversationSendTask(long id, Token sender, Token recipient, Token[] members) {
        this.id = id;
        this.sender = sender;
        this.recipient = recipient;
        this.members = members;
    }

    @Override
    public void run() {
        long callbackId = id;
        Token userId2 = sender;
        Token recipient = this.recipient;
        Token[] members = this.members;
        new PollVotesMatcherRequest2(callbackId, userId2, recipient, members).send();
    }
}
