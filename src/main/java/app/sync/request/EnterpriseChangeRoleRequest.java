/*
 * Sends an enterprise id, phone number and role to v1/enterpriseChangeRole2. It also places the
 * enterprise id and phone number in an intent.
 */
package app.sync.request;

import android.content.Intent;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class EnterpriseChangeRoleRequest extends Rpc.RpcBase {

    public Token enterpriseId;
    public String phoneNumber;
    public String role;

    public EnterpriseChangeRoleRequest(long id, Token enterpriseId, String phoneNumber, String role) {
        // The key joins the enterprise id, phone number and role with underscores, so each
        // distinct combination gets its own key.
        super(id, "v1/enterpriseChangeRole2", enterpriseId + "_" + phoneNumber + "_" + role);
        this.enterpriseId = enterpriseId;
        this.phoneNumber = phoneNumber;
        this.role = role;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {

        // The write order is enterprise id, then phone number, then role.
        out.appendId(enterpriseId);
        out.appendString(phoneNumber);
        out.appendString(role);

        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        // Only the enterprise id and phone number go into the intent; role is not passed.
        ActivityLauncher.putTokenExtra(intent, "enterpriseId", enterpriseId);
        intent.putExtra("phoneNumber", phoneNumber);
    }
}
