package app.sync.request;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.merchant.StoreProfile;
import app.token.Token;

public class EnterpriseSelfContactRequest extends Rpc {
    public Token contactId;

    public EnterpriseSelfContactRequest(Token contactId) {
        super(RpcManager.allocateId(), "v1/enterpriseGetSelfContact", String.valueOf(contactId));
        this.contactId = contactId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        // The version is read from the stored profile when the request is written; no stored
        // profile sends version 0.
        StoreProfile parse = StoreProfile.parse(ActivityLauncher.getPrefStore().getEnterpriseContact(this.contactId));
        long version = parse != null ? parse.version : 0;
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(this.contactId);
        builder.appendLong(version);
        return true;
    }
}
