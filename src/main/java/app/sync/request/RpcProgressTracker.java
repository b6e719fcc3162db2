/*
 * Building a tracker stamps its start time and sends the start broadcast at once, so creating one
 * announces the call. The end broadcast repeats the same caller id, name and progress id and adds
 * the outcome and the request's own extras. RpcKey compares only the name and the progress id,
 * never the caller id.
 */
package app.sync.request;

import android.content.Intent;

import app.sync2.SyncService;
import app.util.Utils;

/**
 * Tracks one call from the moment it is built until its progress ends. Screens follow it through
 * the "RpcProgressStart" and "RpcProgressEnd" broadcasts, matched by caller id, call name and
 * progress id.
 */
public class RpcProgressTracker {

    public final RpcKey key;
    public final Rpc request;
    public final long startTime;

    public RpcProgressTracker(String rpcName, String progressId, Rpc request) {
        this.key = new RpcKey(rpcName, progressId);
        this.request = request;
        this.startTime = System.currentTimeMillis();
        sendProgressStart();
    }

    /**
     * True once the call has waited longer than its request allows.
     */
    public boolean checkTimeout() {
        // Strictly greater: with a 30000 ms timeout the call is still within time at 30000 ms and
        // timed out from 30001 ms.
        return System.currentTimeMillis() - this.startTime > this.request.getTimeout();
    }

    public void sendProgressStart() {
        Intent intent = new Intent("RpcProgressStart");
        putKey(intent);
        SyncService.INSTANCE.loadTracker.sendBroadcast(intent);
    }

    /**
     * result is one of "success", "couldNotSend", "noInternet" and "timeout"; the request adds its
     * own extras for the screen that handles the end.
     */
    public void sendProgressEnd(String result) {
        Intent intent = new Intent("RpcProgressEnd");
        putKey(intent);
        intent.putExtra("RpcComplete", result);
        // The request's extras go in after the key and outcome, so each request adds what its own
        // end handler reads.
        this.request.putExtras(intent);
        SyncService.INSTANCE.loadTracker.sendBroadcast(intent);
    }

    private void putKey(Intent intent) {
        intent.putExtra("RpcCallerId", this.request.rpcId);
        intent.putExtra("Rpc", this.key.rpcName);
        intent.putExtra("RpcProgressId", this.key.progressId);
    }

    /**
     * A call's identity: its name and progress id. Equal keys share one pending slot, one parked
     * response and one cache entry.
     */
    public static class RpcKey {
        public final String rpcName;
        public final String progressId;

        public RpcKey(String rpcName, String progressId) {
            this.rpcName = rpcName;
            this.progressId = progressId;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof RpcKey)) {
                return false;
            }
            RpcKey key = (RpcKey) other;
            return Utils.equalsSafe(this.rpcName, key.rpcName) && Utils.equalsSafe(this.progressId, key.progressId);
        }

        @Override
        public int hashCode() {
            // A null part hashes as 0, so a key with both parts null hashes to 0; only the two
            // fields used in equals feed the hash.
            return (this.rpcName == null ? 0 : this.rpcName.hashCode()) * 31
                    + (this.progressId == null ? 0 : this.progressId.hashCode());
        }

        @Override
        public String toString() {
            // Renders the name and the progress id joined by a colon, e.g. "v1/groupUpdate:12".
            return this.rpcName + ":" + this.progressId;
        }
    }
}
