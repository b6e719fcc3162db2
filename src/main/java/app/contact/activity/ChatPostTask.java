/*
 * Holds the data for one poll-votes submission and sends it as a PollVotesBrowserRequest when run.
 * The constructor's votes, from and complete arguments are stored as ids, recipient and flag.
 */
package app.contact.activity;

import app.table.spec.LayoutKind;
import app.token.Token;
import app.sync.request.PollVotesBrowserRequest;
import app.ui.util.ActivityLauncher;

public final class ChatPostTask implements Runnable {
    public final long timestamp;
    public final Token conversation;
    public final int[] ids;
    public final LayoutKind attachment;
    public final String text;
    public final Token recipient;
    public final boolean flag;

    public ChatPostTask(long timestamp, Token conversation, int[] votes, LayoutKind attachment, String text, Token from, boolean complete) {
        this.timestamp = timestamp;
        this.conversation = conversation;
        this.ids = votes;
        this.attachment = attachment;
        this.text = text;
        this.recipient = from;
        this.flag = complete;
    }

    @Override
    public void run() {
        long timestamp = this.timestamp;
        Token userId2 = ActivityLauncher.getSingleUserId();
        Token conversationId = conversation;
        int[] votes = ids;
        LayoutKind votesWrapper = attachment;
        final String summary = text;
        Token recipient = this.recipient;
        boolean complete = flag;
        // Argument order matters: the fixed 0L and null sit between the vote ids and the layout
        // kind, so adding or moving a field means updating both this call and the constructor.
        PollVotesBrowserRequest requestCall = new PollVotesBrowserRequest(timestamp, userId2, conversationId, votes, 0L, null, votesWrapper, summary, recipient, complete);
        requestCall.send();
    }
}
