/*
 * After an admin is removed, shows a centered toast from arg_removed, naming host for channel
 * tokens and admin otherwise; unlike GroupAdminAdd it records no role.
 */
package app.chat.forward;

import android.content.Intent;

import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;
import contact.DataInput;
import contact.ProtocolConstants;

public class GroupAdminRemove extends ApiRequest {

    public GroupAdminRemove() {
        super("v1/groupAdminRemove");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        // The ContactId extra alone decides the wording; the reply data is not read.
        boolean channel = ProtocolConstants.isChannelToken(ActivityLauncher.pollIdFromString(i.getStringExtra("ContactId")));
        String message = channel ?
                this.callback.getString(R.string.arg_removed, this.callback.getString(R.string.str_host)) :
                this.callback.getString(R.string.arg_removed, this.callback.getString(R.string.str_admin));
        AndroidUtils.makeCenteredToast(message);
    }
}
