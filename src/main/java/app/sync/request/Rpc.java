/*
 * Base for all server calls. Construction builds a progress tracker, and marker interfaces decide
 * whether a call may fall back to its cache, replay cached text, or drop duplicates. send() writes
 * a header of name, progress id and cached message, lets the subclass append its body, then posts
 * sendRequest. sendRequest either registers the call as pending in RpcManager or falls back to the
 * cache or failure callbacks. Cached responses are stored as a message string plus the raw body
 * bytes under an md5-based key.
 */
package app.sync.request;

import android.content.Intent;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.client.sync2.metrics.Metrics;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.Utils;
import contact.DataInput;
import contact.ProtocolMarker;

import java.io.ByteArrayOutputStream;

public abstract class Rpc {
    public interface RpcWritable {
    }

    public interface ReplayableRpc extends RpcWritable {
    }

    public interface DedupRpc {
    }

    /**
     * Kept for callers.
     */
    public final long rpcId;
    /**
     * True for RpcWritable calls, which may answer from cache when sending fails.
     */
    public final boolean offlineCapable;
    /**
     * ReplayableRpc extends RpcWritable, so every replayable call is also offline-capable.
     */
    public final boolean replayable;
    public final RpcProgressTracker entry;
    /**
     * Set by sendRequest. RpcManager.processPending drops the call as a network error once this no
     * longer equals the client's session token.
     */
    public String requestId;
    /**
     * Filled lazily. It is volatile so other threads see the computed key, and a race only
     * computes the same value twice.
     */
    public volatile String cacheKey;

    public Rpc(long rpcId, String rpcName, String rpcProgressId) {
        this.rpcId = rpcId;
        this.offlineCapable = (this instanceof RpcWritable);
        this.replayable = (this instanceof ReplayableRpc);
        this.entry = new RpcProgressTracker(rpcName, rpcProgressId, this);
    }

    public final String getCacheKey() {
        if (this.cacheKey == null) {
            // Hashing the tracker key means calls with the same name and progress id share one
            // cache entry.
            this.cacheKey = "526_" + Utils.md5(this.entry.key.toString());
        }
        return this.cacheKey;
    }

    /**
     * Returns null when the call is not replayable or has no cache entry.
     */
    public final String getCachedText() {
        String text = null;
        if (this.replayable) {
            CachedResult result = getCachedResponse();
            if (result != null) {
                text = result.message;
            }
        }
        return text;
    }

    public final CachedResult getCachedResponse() {
        try {
            // A stored entry is a message string followed by a length-prefixed byte block. Missing
            // or empty bytes mean no cache, and any read failure is logged and treated the same
            // way.
            byte[] bytes = SyncService.INSTANCE.cacheManager.byteCache.load(getCacheKey());
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            ByteReader input = ActivityLauncher.readBuffer(bytes);
            return new CachedResult(true, true, input.readString(), ActivityLauncher.readBuffer(input.readBytes()));
        } catch (Exception e) {
            AppLogger.logError(e, "getCachedResponse");
            return null;
        }
    }

    /**
     * Drains the response buffer completely, so the caller must use the returned reader instead of
     * the original. Bytes are still returned if storing fails; a null value returns null.
     */
    public final synchronized DataInput cacheResponse(Rpc request, CachedResult result) {
        DataInput input = (DataInput) result.value;
        if (input != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
            while (input.hasRemaining()) {
                out.write(input.readByte());
            }
            byte[] bytes = out.toByteArray();
            try {
                PacketBuilder builder = new PacketBuilder();
                builder.appendString(result.message);
                builder.appendBytes(bytes);
                SyncService.INSTANCE.cacheManager.byteCache.store(request.getCacheKey(), builder.toBytes());
            } catch (Exception ex) {
                AppLogger.logError(ex, "setResponseCache - cache");
            }
            return ActivityLauncher.readBuffer(bytes);
        }
        return null;
    }

    /**
     * The packet header is the call name, the progress id and the cached message, which is null
     * unless replayable and cached. The subclass body follows.
     */
    public void send() {
        PacketBuilder builder = new PacketBuilder();
        builder.appendString(this.entry.key.rpcName);
        builder.appendString(this.entry.key.progressId);
        String cachedText = null;
        if (this.replayable) {
            CachedResult result = getCachedResponse();
            if (result != null) {
                cachedText = result.message;
            }
        }
        builder.appendString(cachedText);

        // Returning false from writeRequest abandons the call with no failure callback and no
        // progress end.
        if (!writeRequest(builder)) {
            return;
        }

        // SKIP REQUEST IF DUPLICATE IS PENDING

        if (this instanceof DedupRpc) {
            // The duplicate check runs only after the packet is built. A matching pending key
            // causes a silent drop with no callback.
            if (SyncService.INSTANCE.rpcManager.isPending(this.entry.key.rpcName, this.entry.key.progressId)) {
                AppLogger.isEnabled();
                AppLogger.logInfo("RpcFunc.sendRpc (discardDuplicate), rpc = %s, rpcProgressId = %s", this.entry.key.rpcName, this.entry.key.progressId);
                return;
            }
        }

        // SEND REQUEST

        SyncService.runOrPostNormal("RpcFunc.execute", new Runnable() {
            @Override
            public void run() {
                sendRequest(builder);
            }
        });
    }

    /**
     * A null request id means the client could not send. Offline-capable calls then try the cache,
     * and if nothing is replayed the metric is counted and onCouldNotSend runs. A sent call is
     * registered as pending under its key.
     */
    public void sendRequest(ProtocolMarker rpcPacket) {
        SyncService.updateUiThreadFlag();
        AppLogger.isEnabled();
        AppLogger.logInfo("RpcFunc.sendRpc, rpc = %s, rpcProgressId = %s", this.entry.key.rpcName, this.entry.key.progressId);
        this.requestId = SyncService.INSTANCE.syncChatClient.sendRequest(rpcPacket);
        if (this.requestId == null) {
            // SEND CACHED RESPONSE

            if (this.offlineCapable && sendCachedResponse()) {
                return;
            }

            // COULD NOT SEND

            AppLogger.logInfo("RpcFunc.sendRpc (couldNotSend), rpc = %s, rpcProgressId = %s", this.entry.key.rpcName, this.entry.key.progressId);
            Metrics.rpcMetric(this.entry.key.rpcName).couldNotSendCount.count.incrementAndGet();
            onCouldNotSend();

        } else {
            SyncService.INSTANCE.rpcManager.addPending(this.entry);
        }
    }

    public long getTimeout() {
        return SyncConstants.getRetryDelay();
    }

    /**
     * The default sends an empty body. Overrides return false to cancel the send.
     */
    public boolean writeRequest(ProtocolMarker output) {
        return true;
    }

    public void putExtras(Intent intent) {
    }

    /**
     * The default failure handlers end progress with a reason string. Subclasses that override
     * without calling super skip this.
     */
    public void onCouldNotSend() {
        this.entry.sendProgressEnd("couldNotSend");
    }

    public void onNoInternet() {
        this.entry.sendProgressEnd("noInternet");
    }

    public void onTimeout() {
        this.entry.sendProgressEnd("timeout");
    }

    public void onResponse(DataInput buffer) {
    }

    /**
     * Returns true only when a cached entry exists and delivery did not throw. Exceptions are
     * logged and false is returned so callers can fall back.
     */
    public final boolean sendCachedResponse() {
        try {
            CachedResult cached = getCachedResponse();
            if (cached != null) {
                deliverResponse(cached);
                this.entry.sendProgressEnd("success");
                return true;
            }
        } catch (Exception e) {
            AppLogger.logError(e, "sendCachedResponse = %s", this.entry.key.toString());
        }
        return false;
    }

    /**
     * The default unwraps the value as a DataInput for onResponse. A subclass that wraps another
     * type must override this.
     */
    public void deliverResponse(CachedResult result) {
        onResponse((DataInput) result.value);
    }

    /**
     * Redirects every delivery into RpcManager's response store under this call's key, to be
     * fetched with takeResponse. onResponse is a final no-op, so subclasses customise delivery by
     * overriding deliverResponse.
     */
    public static class RpcBase extends Rpc {
        public RpcBase(long rpcId, String rpcName, String rpcProgressId) {
            super(rpcId, rpcName, rpcProgressId);
        }

        @Override
        public void deliverResponse(CachedResult result) {
            SyncService.INSTANCE.rpcManager.storeResponse(entry.key, result);
        }

        @Override
        public final void onResponse(DataInput buffer) {

        }
    }
}
