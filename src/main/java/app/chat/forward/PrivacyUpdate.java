/*
 * After a privacy update, shows a centered confirmation toast, then calls refreshMenuItems on the
 * host screen's toolbar so its menu matches the new settings.
 */
package app.chat.forward;

import android.content.Intent;

import app.ui.AndroidUtils;
import com.lorvalix.R;
import contact.DataInput;

public class PrivacyUpdate extends ApiRequest {

    public PrivacyUpdate() {
        super("v1/singleUpdatePrivacy");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        AndroidUtils.makeCenteredToast(this.callback.getString(R.string.str_privacy_settings_changed));
        this.callback.getToolbar().refreshMenuItems();
    }
}
