/*
 * Registers the device's Firebase instance token. The token is read once at construction and sent
 * as a single string. Once a response arrives, the token, a version number and the current time
 * are committed to preferences.
 */
package app.sync.request;

import com.google.firebase.iid.FirebaseInstanceId;

import app.binary.PacketBuilder;
import app.ui.util.ActivityLauncher;
import app.ui.util.PreferenceStore;
import app.util.TextUtils2;
import contact.DataInput;
import contact.ProtocolMarker;

public class FirebaseAuthTokenRpc extends Rpc {
    public final String token;

    public FirebaseAuthTokenRpc(long rpcId) {
        super(rpcId, "v1/firebaseAuthToken", "v1/firebaseAuthToken");
        this.token = FirebaseInstanceId.getInstance().getToken();
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        // A null or empty token makes send() stop before dedup or dispatch, so no callback or
        // progress end follows.
        if (TextUtils2.isNullOrEmpty(this.token)) {
            return false;
        }

        ((PacketBuilder) output).appendString(this.token);
        return true;
    }

    @Override
    public void onResponse(DataInput buffer) {
        PreferenceStore store = ActivityLauncher.getPrefStore();
        // Written only on a response, so the stored token reflects the last token the server
        // acknowledged.
        store.putStringCommit("PrefFirebaseAuthToken", this.token);
        store.putInt2("PrefFirebaseAuthVersion", 526);
        store.putLong2("PrefFirebaseAuthTime", System.currentTimeMillis());
    }
}
