/*
 * Refreshes the phone directory by sending its name and hash. The reply is a hash, stored in
 * PhoneDirQueryTask.lastPhoneHash and compared with the first entry of the "PrefPhoneSsd"
 * preference. A match queues a PhoneDirQueryTask and a mismatch queues a PhoneDirSyncTask, each
 * with the full-refresh flag and the new hash. A send failure broadcasts completion with 1 for a
 * full refresh and 0 otherwise. A timeout queues a non-full query, but only while the network is
 * available.
 */
package app.sync.request;

import app.sync2.SyncService;
import app.task.send.PhoneDirQueryTask;
import app.task.send.PhoneDirSyncTask;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ListSerializer;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.util.Utils;

import java.util.Iterator;

public class RefreshPhoneDirRequest extends Rpc {
    public String dirName;
    public boolean fullRefresh;
    public String dirHash;

    public RefreshPhoneDirRequest(long rpcId, boolean fullRefresh, String dirName, String dirHash) {
        super(rpcId, "v1/refreshPhoneDir", "v1/refreshPhoneDir");
        this.fullRefresh = fullRefresh;
        this.dirName = dirName;
        this.dirHash = dirHash;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        // fullRefresh is not written to the packet. It only shapes the local follow-up tasks and
        // the broadcast.
        builder.appendString(this.dirName);
        builder.appendString(this.dirHash);
        return true;
    }

    @Override
    public void onCouldNotSend() {
        SyncService.INSTANCE.loadTracker.broadcastLocalPhoneDirComplete(this.fullRefresh ? 1 : 0);
    }

    @Override
    public void onTimeout() {
        if (AndroidUtils.isNetworkAvailable()) {
            SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(false));
        }
    }

    @Override
    public void onResponse(DataInput dataInput) {
        if (dataInput != null) {
            String lastPhoneHash = ((ByteReader) dataInput).readString();
            // The static is set before the comparison, so it holds the server's hash whichever
            // task is queued.
            PhoneDirQueryTask.lastPhoneHash = lastPhoneHash;
            String token = null;
            String prefPhoneSsd = ActivityLauncher.getPrefStore().getString2("PrefPhoneSsd");
            if (prefPhoneSsd != null) {
                // Only the first stored entry is compared below
                Iterator<String> it = ListSerializer.parseIterator(prefPhoneSsd);
                token = it.next();
                it.next();
                Boolean.parseBoolean(it.next());
            }
            // Equal hashes queue the query task and return. Exactly one of the two tasks is queued
            // per non-null response.
            if (Utils.equalsSafe(token, lastPhoneHash)) {
                SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(this.fullRefresh, lastPhoneHash));
                return;
            }
            PhoneDirSyncTask phoneDirSyncTask = new PhoneDirSyncTask(this.fullRefresh, lastPhoneHash);
            SyncService.INSTANCE.downloadQueue.enqueue(phoneDirSyncTask);
        }
    }
}
