/*
 * Handles a click on the follow button: reads the channel id from the button's tag and queues a
 * follow for it through the holder's activity.
 */
package app.browser.channels;

import android.view.View;

import app.token.Token;
import app.ui.util.ActivityLauncher;

/**
 * Follows the channel whose id the follow button carries as its tag.
 */
public class FollowClickListener implements View.OnClickListener {
    public final ChannelViewHolder holder;

    public FollowClickListener(ChannelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The tag must be a Token or unset; an unset tag makes the click do nothing.
        Token chatId = (Token) v.getTag();
        if (chatId != null) {
            // The button stays disabled until the follow answer updates the list.
            v.setEnabled(false);
            // preview is false, so this queues a follow rather than a preview.
            ActivityLauncher.queuePollSync(holder.browser.getActivityId(), chatId, false);
        }
    }
}
