/*
 * Updates a roster of a given type with a member id array and an optional single contact. Before
 * writing, a muted contact with roster type 63 is handed to a posted UpdateTask and dropped from
 * the request. When no members remain, writeRequest returns false. On a response, each member's
 * mute is cleared and the contact's mute config is removed. Each failure callback only shows a
 * toast.
 */
package app.sync.request;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync2.UpdateTask;
import app.ui.AndroidUtils;
import contact.DataInput;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.token.Token;
import com.lorvalix.R;

public class SingleUpdateRosterRequest extends Rpc {
    public Token contact;
    public Token[] memberIds;
    public final byte rosterType;

    public SingleUpdateRosterRequest(long rpcId, byte rosterType, Token[] memberIds, Token token) {
        super(rpcId, "v1/singleUpdateRoster", String.valueOf(rosterType));
        this.rosterType = rosterType;
        this.memberIds = memberIds;
        this.contact = token;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        if (this.contact != null && this.rosterType == 63 && SyncCentral.isMuted(this.contact)) {
            SyncService.postNormal("SyncCentral.deleteStranger", new UpdateTask(this.contact));
            if (this.memberIds != null) {
                // With members still present, the contact is cleared. It is then not sent, and
                // onResponse skips removeMuteConfig for it.
                this.contact = null;
            } else {
                return false;
            }
        }
        // Neither members nor a contact: false is returned before any bytes are written.
        if (this.memberIds == null && this.contact == null) {
            return false;
        }
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendByte(this.rosterType);
        builder.appendIds(this.memberIds);
        // The contact goes as a one-element array, or null when absent. So the packet is always
        // type, then members, then contact.
        builder.appendIds(this.contact != null ? new Token[]{this.contact} : null);
        return true;
    }

    @Override
    public void onCouldNotSend() {
        AndroidUtils.showToast(R.string.str_service_not_reachable_please_try_later, new Object[0]);
    }

    @Override
    public void onNoInternet() {
        AndroidUtils.showToast(R.string.str_could_not_connect_to_internet, new Object[0]);
    }

    @Override
    public void onTimeout() {
        AndroidUtils.showToast(R.string.str_connection_time_out_please_try_again, new Object[0]);
    }

    @Override
    public void onResponse(DataInput dataInput) {
        if (this.memberIds != null) {
            for (Token dropChannel : this.memberIds) {
                SyncCentral.clearMuted(dropChannel);
            }
        }
        if (this.contact != null) {
            SyncCentral.removeMuteConfig(this.contact);
        }
    }
}
