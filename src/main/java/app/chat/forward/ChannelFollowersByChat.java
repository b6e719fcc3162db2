/*
 * Passes a follower-list reply to the contact launcher with two tokens parsed from the ChatId and
 * EvraLioId extras.
 */
package app.chat.forward;

import android.content.Intent;

import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class ChannelFollowersByChat extends ApiRequest {

    public ChannelFollowersByChat() {
        super("v1/channelGetFollowers");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        Token uid = ActivityLauncher.pollIdFromString(i.getStringExtra("ChatId"));
        Token groupId = ActivityLauncher.pollIdFromString(i.getStringExtra("EvraLioId"));
        // Shares its endpoint with ChannelFollowersBySync; the two differ only in which launcher
        // and which extras they use.
        SyncService.INSTANCE.contactLauncher.dispatch(this.callback, in, new Object[]{uid, groupId});
    }
}
