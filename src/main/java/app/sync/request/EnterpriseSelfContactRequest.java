/*
 * Fetches the user's own enterprise contact record. writeRequest sends the contact id with the
 * version of the locally stored record. onResponse stores any returned JSON, then notifies
 * enterprise central and broadcasts a facet refresh.
 */
package app.sync.request;

import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.merchant.StoreProfile;
import app.sync2.SyncService;
import app.token.Token;

public class EnterpriseSelfContactRequest extends Rpc {
    public Token contactId;

    public EnterpriseSelfContactRequest(Token contactId) {
        super(RpcManager.allocateId(), "v1/enterpriseGetSelfContact", String.valueOf(contactId));
        this.contactId = contactId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        StoreProfile parse = StoreProfile.parse(ActivityLauncher.getPrefStore().getEnterpriseContact(this.contactId));
        // When parse returns null, version 0 is sent, which asks for the record from scratch.
        long version = parse != null ? parse.version : 0;
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(this.contactId);
        builder.appendLong(version);
        return true;
    }

    @Override
    public void onResponse(DataInput buffer) {
        // The answer is the user's record in the enterprise, as StoreProfile reads it; none means
        // the stored one is current. The facet reads it back in loadInfo.
        String json = buffer == null ? null : ((ByteReader) buffer).readString();
        // A null input or a null string changes nothing. Storing comes before both notifications,
        // so listeners read the new record.
        if (json != null) {
            ActivityLauncher.getPrefStore().setEnterpriseContact(this.contactId, json);
            SyncService.INSTANCE.enterpriseCentral.onChatUpdated(this.contactId);
            SyncService.INSTANCE.loadTracker.broadcastFacetRefresh(this.contactId);
        }
    }
}
