/*
 * Wraps the composed poll in one PollItem and dispatches it once to the whole recipient array.
 */
package app.sync.task;

import app.chat.send.PollItem;
import app.form.logic.Marker;
import app.token.Token;

/**
 * Shares a newly composed poll as a post to each of the chosen chats.
 */
public final class SendRecipientsTask implements Runnable {
    public final Marker poll;
    public final Token[] recipients;

    public SendRecipientsTask(Marker poll, Token[] recipients) {
        this.poll = poll;
        this.recipients = recipients;
    }

    @Override
    public void run() {
        // One item serves every recipient, and the array is passed on as given, with no null or
        // empty check here.
        new PollItem(this.poll).dispatch(this.recipients);
    }
}
