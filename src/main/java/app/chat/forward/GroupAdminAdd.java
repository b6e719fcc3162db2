/*
 * After an admin is added, shows a centered toast built from arg_added, naming the role str_host
 * for channel tokens and str_admin otherwise. For a channel it first records the role through
 * setAdminRole.
 */
package app.chat.forward;

import android.content.Intent;

import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;
import contact.DataInput;
import contact.ProtocolConstants;

public class GroupAdminAdd extends ApiRequest {

    public GroupAdminAdd() {
        super("v1/groupAdminAdd");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        Token chatId = ActivityLauncher.pollIdFromString(i.getStringExtra("ContactId"));
        boolean channel = ProtocolConstants.isChannelToken(chatId);
        if (channel) {
            // Runs only for channel tokens, with false as the last argument.
            ActivityLauncher.setAdminRole(this.callback.getActivityId(), chatId, false);
        }
        // Example: a channel token gives arg_added filled with str_host; any other token uses
        // str_admin.
        String message = channel ?
                this.callback.getString(R.string.arg_added, this.callback.getString(R.string.str_host)) :
                this.callback.getString(R.string.arg_added, this.callback.getString(R.string.str_admin));
        AndroidUtils.makeCenteredToast(message);
    }
}
