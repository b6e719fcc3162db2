/*
 * Any reply to the channel browser endpoint, whatever its data, makes ActivityLauncher.findPoll
 * run with the host screen.
 */
package app.chat.forward;

import android.content.Intent;

import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class ChannelBrowser extends ApiRequest {

    public ChannelBrowser() {
        super("v1/channelBrowser");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        ActivityLauncher.findPoll(this.callback);
    }
}
