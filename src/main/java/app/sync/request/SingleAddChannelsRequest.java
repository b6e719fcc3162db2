/*
 * Adds channels, either a list or a single channel. writeRequest sends one id array in both cases,
 * wrapping a single id in an array. The reply's leading boolean sets success, and applyChannel
 * then runs for each id.
 */
package app.sync.request;

import android.content.Intent;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.localdb.storage.SetKind;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;

public class SingleAddChannelsRequest extends Rpc {
    public final Token contactId;
    public final Token[] contactIds;
    public final boolean isUpload;
    /**
     * volatile makes the value written in onResponse visible to putExtras and applyChannel on any
     * thread.
     */
    public volatile boolean success;

    public SingleAddChannelsRequest(long rpcId, Token[] contactIds) {
        super(rpcId, "v1/singleAddChannels", "v1/singleAddChannels");
        this.contactId = null;
        this.contactIds = contactIds;
        // The list form is never an upload, so applyChannel always takes the clear-archived path
        // for its ids.
        this.isUpload = false;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        Token[] ids;
        // A single contactId takes precedence; the list is sent only when contactId is null.
        if (contactId == null) {
            ids = this.contactIds;
        } else {
            ids = new Token[]{contactId};
        }
        ((PacketBuilder) marker).appendIds(ids);
        return true;
    }

    @Override
    public void onResponse(DataInput dataInput) {
        boolean status = true;
        // readBoolean runs only on a non-null input with bytes left. A null, empty or false reply
        // gives status false.
        if (dataInput == null || !((ByteReader) dataInput).hasRemaining() || !((ByteReader) dataInput).readBoolean()) {
            status = false;
        }
        this.success = status;

        if (contactId != null) {
            applyChannel(this.contactId);
        } else if (this.contactIds != null) {
            for (Token current : this.contactIds) {
                applyChannel(current);
            }
        }
    }

    @Override
    public void putExtras(Intent intent) {
        intent.putExtra("Status", this.success);
        ActivityLauncher.putEncodedUserExtra(intent, "ContactId", this.contactId);
    }

    /**
     * For uploads, the channel is added to previewedChannels and broadcast only on success.
     * Otherwise the archived mark is cleared and a group refresh is broadcast whatever the status.
     */
    public final void applyChannel(Token channelId) {
        if (isUpload) {
            if (success) {
                SyncService.INSTANCE.chatFlags.add(SetKind.previewedChannels, channelId);
                SyncService.INSTANCE.loadTracker.broadcastPreviewedChannelAdded(channelId);
            }
        } else {
            SyncCentral.clearArchived(channelId);
            SyncService.INSTANCE.loadTracker.broadcastGroupRefresh(channelId);
        }
    }

    public SingleAddChannelsRequest(long rpcId, Token channelId, boolean isUpload) {
        super(rpcId, "v1/singleAddChannels", "v1/singleAddChannels");
        this.contactId = channelId;
        this.contactIds = null;
        this.isUpload = isUpload;
    }
}
