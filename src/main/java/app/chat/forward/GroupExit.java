/*
 * After a chat is left, shows a toast naming what was left: an exchange for tokens of type three,
 * otherwise a channel or a group. A missing id or an archived chat gives no toast.
 */
package app.chat.forward;

import android.app.Activity;
import android.content.Intent;

import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;
import contact.DataInput;
import contact.ProtocolConstants;

public class GroupExit extends ApiRequest {

    public GroupExit() {
        super("v1/groupExit");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        Token clientId = ActivityLauncher.pollIdFromString(i.getStringExtra("ContactId"));
        if (clientId != null && !SyncCentral.isArchived(clientId)) {
            boolean channel = ProtocolConstants.isChannelToken(clientId);
            String kind;
            // The type-three check comes first, so a token that is also a channel token is named
            // an exchange.
            if (ProtocolConstants.hasTypeThree(clientId)) {
                kind = this.callback.getString(R.string.str_exchange);
            } else {
                Activity activity = this.callback;
                // The chosen word is lower-cased later, before it is placed in arg_exited_from.
                kind = activity.getString(channel ? R.string.str_channel : R.string.str_group);
            }
            // Example: leaving a group shows arg_exited_from filled with str_group, in lower case
            // mid-sentence ("You left the group").
            AndroidUtils.makeCenteredToast(this.callback.getString(R.string.arg_exited_from, kind.toLowerCase()));
        }
    }
}
