/*
 * Shows a centered toast from arg_updated filled with str_members whenever the reply arrives,
 * without reading the reply data or the intent.
 */
package app.chat.forward;

import android.content.Intent;

import app.ui.AndroidUtils;
import com.lorvalix.R;
import contact.DataInput;

public class GroupMembersUpdate extends ApiRequest {

    public GroupMembersUpdate() {
        super("v1/groupMembersUpdate");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        AndroidUtils.makeCenteredToast(this.callback.getString(R.string.arg_updated, this.callback.getString(R.string.str_members)));
    }
}
