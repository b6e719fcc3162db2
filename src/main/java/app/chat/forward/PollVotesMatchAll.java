/*
 * Passes the all-polls vote matcher reply to the poll vote index factory, with the ids parsed from
 * the PollIds string array extra.
 */
package app.chat.forward;

import android.content.Intent;

import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class PollVotesMatchAll extends ApiRequest {

    public PollVotesMatchAll() {
        super("v1/pollGetVotesMatcherAll");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        SyncService.INSTANCE.pollVoteIndexFactory.dispatch(this.callback, in, new Object[]{ActivityLauncher.parseIds(i.getStringArrayExtra("PollIds"))});
    }
}
