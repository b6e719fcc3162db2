/*
 * Passes a follower-list reply to the browser launcher with the token parsed from the SyncId
 * extra.
 */
package app.chat.forward;

import android.content.Intent;

import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class ChannelFollowersBySync extends ApiRequest {

    public ChannelFollowersBySync() {
        super("v1/channelGetFollowers");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        Token uid = ActivityLauncher.pollIdFromString(i.getStringExtra("SyncId"));
        // Same endpoint as ChannelFollowersByChat, but a different launcher and a single id.
        SyncService.INSTANCE.browserLauncher.dispatch(this.callback, in, new Object[]{uid});
    }
}
