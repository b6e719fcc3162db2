/*
 * Uploads local phone directory changes for one account as added and removed version entries. It
 * sends nothing when both sets are empty. A timeout re-queues a directory query if the network is
 * up, and a response broadcasts completion with the force flag as 1 or 0.
 */
package app.sync.request;

import java.util.Set;

import app.binary.PacketBuilder;
import app.model.ref.Version;
import app.sync2.SyncService;
import app.task.send.PhoneDirQueryTask;
import app.ui.AndroidUtils;
import contact.DataInput;
import contact.ProtocolMarker;

public class SyncPhoneDirRpc extends Rpc {
    public final Set<Version> addedContacts;
    public final Set<Version> removedContacts;
    public final boolean forceSync;
    public final String accountName;
    public final String accountType;

    public SyncPhoneDirRpc(long rpcId, boolean forceSync, String accountName, String accountType, Set<Version> addedContacts, Set<Version> removedContacts) {
        // A fixed progress id means only one directory sync can be pending at a time; a new one
        // replaces the earlier tracker.
        super(rpcId, "v1/syncPhoneDir", "v1/syncPhoneDir");
        this.accountName = accountName;
        this.accountType = accountType;
        this.forceSync = forceSync;
        this.addedContacts = addedContacts;
        this.removedContacts = removedContacts;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        // Both sets must be non-null.
        boolean hasAdded = !this.addedContacts.isEmpty();
        boolean hasRemoved = !this.removedContacts.isEmpty();
        if (!hasAdded && !hasRemoved) {
            return false;
        }

        PacketBuilder builder = (PacketBuilder) output;
        builder.appendString(this.accountName);
        builder.appendString(this.accountType);

        // Each set is written as a count followed by (int major, long minor) pairs. For example,
        // two added and none removed gives 2, two pairs, then 0.
        builder.appendInt(this.addedContacts.size());
        for (Version added : this.addedContacts) {
            builder.appendInt(added.major);
            builder.appendLong(added.minor);
        }

        builder.appendInt(this.removedContacts.size());
        for (Version removed : this.removedContacts) {
            builder.appendInt(removed.major);
            builder.appendLong(removed.minor);
        }

        return true;
    }

    @Override
    public void onTimeout() {
        if (AndroidUtils.isNetworkAvailable()) {
            SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(false));
        }
    }

    @Override
    public void onResponse(DataInput buffer) {
        SyncService.INSTANCE.loadTracker.broadcastLocalPhoneDirComplete((this.forceSync ? 1 : 0));
    }
}
