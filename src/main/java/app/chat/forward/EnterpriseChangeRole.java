/*
 * Parses the role-change reply as a JSON signal string. On failure it shows the signal's error; on
 * success it tells the host screen and shows a success toast.
 */
package app.chat.forward;

import android.content.Intent;

import app.binary.ByteReader;
import app.ui.AndroidUtils;
import com.lorvalix.R;
import com.weltatix.dto.entity.DtoSignal;
import contact.DataInput;

public class EnterpriseChangeRole extends ApiRequest {

    public EnterpriseChangeRole() {
        super("v1/enterpriseChangeRole2");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        // Null or empty replies do nothing: no error and no toast.
        if (in != null && ((ByteReader) in).hasRemaining()) {
            DtoSignal signal = DtoSignal.fromJsonString(((ByteReader) in).readString());
            // A string that yields no signal is shown as an error, like a failed signal.
            if (signal == null || !signal.isSuccess()) {
                AndroidUtils.showSignalError(signal);
            } else {
                ((EnterpriseChangeRoleListener) this.callback).onRoleChanged("v1/enterpriseChangeRole2");
                AndroidUtils.showToast(R.string.str_role_changed_successfully, new Object[0]);
            }
        }
    }

    public interface EnterpriseChangeRoleListener {
        void onRoleChanged(String opName);
    }
}
