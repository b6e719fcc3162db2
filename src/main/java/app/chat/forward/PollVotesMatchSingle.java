/*
 * Passes the single-contact vote matcher reply to pollVotesMatcher with one token parsed from the
 * ContactId extra, in the same dispatch form as the other vote requests.
 */
package app.chat.forward;

import android.content.Intent;

import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class PollVotesMatchSingle extends ApiRequest {

    public PollVotesMatchSingle() {
        super("v1/pollGetVotesMatcherSingle");
    }

    @Override
    public void handle(Intent i, DataInput input) {
        Token contactId = ActivityLauncher.pollIdFromString(i.getStringExtra("ContactId"));
        SyncService.INSTANCE.pollVotesMatcher.dispatch(this.callback, input, new Object[]{contactId});
    }
}
