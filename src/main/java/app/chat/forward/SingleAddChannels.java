/*
 * Reports the result of following channels. A host screen implementing SingleAddChannelsListener
 * receives the raw reply, while any other screen gets a toast chosen by the Status extra.
 */
package app.chat.forward;

import android.content.Intent;

import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.ThemeColorHelper;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;
import contact.DataInput;

public class SingleAddChannels extends ApiRequest {

    public SingleAddChannels() {
        super("v1/singleAddChannels");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if (this.callback instanceof SingleAddChannelsListener) {
            ((SingleAddChannelsListener) this.callback).deliver(this, i, in);
        } else {
            // Status defaults to false, so a missing extra shows the denial message.
            boolean success = i.getBooleanExtra("Status", false);
            Token chatId = ActivityLauncher.pollIdFromString(i.getStringExtra("ContactId"));
            // No toast for a missing id, an archived chat, or a chat whose id string equals
            // ThemeColorHelper.themeKey.
            if (chatId != null && !SyncCentral.isArchived(chatId) && !ThemeColorHelper.themeKey.equals(chatId.toString())) {
                AndroidUtils.showToast(success ? R.string.str_channel_followed : R.string.str_channel_follower_denied_msg, new Object[0]);
            }
        }
    }

    public interface SingleAddChannelsListener {
        void deliver(SingleAddChannels singleAddChannels, Intent intent, DataInput in);
    }
}
