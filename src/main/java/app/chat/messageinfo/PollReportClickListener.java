/*
 * Throttled click handler that opens the sub-poll votes through the adapter it holds; the adapter
 * attaches it to the code 50 row's icon.
 */
package app.chat.messageinfo;

import android.view.View;

import app.contact.activity.ThrottledClickListener;

public class PollReportClickListener extends ThrottledClickListener {
    public final ChatMessageInfoAdapter adapter;

    public PollReportClickListener(ChatMessageInfoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClicked(View view) {
        adapter.openSubPollVotes();
    }
}
