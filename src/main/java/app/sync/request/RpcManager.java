/*
 * Tracks in-flight calls keyed by call name and progress id, and holds RpcBase results until they
 * are taken or expire. Every instance method is synchronized on the manager, so callbacks invoked
 * here run while the lock is held. processPending sweeps out calls whose session changed or that
 * timed out. onResponse parses the response header and hands matched calls to completeRpc, which
 * chooses between cache replay, re-caching and plain delivery.
 */
package app.sync.request;

import com.lorvalix.R;

import app.binary.ByteReader;
import app.sync.request.RpcProgressTracker.RpcKey;
import app.sync2.SyncService;
import app.client.sync2.metrics.Metrics;
import app.client.sync2.metrics.RpcMetric;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.Utils;
import contact.DataInput;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class RpcManager {

    /**
     * Call ids come from one process-wide counter starting at 0.
     */
    public static final AtomicLong nextId = new AtomicLong();

    /**
     * Holds at most one tracker per key; adding a second call with the same key replaces the
     * first.
     */
    public final Map<RpcKey, RpcProgressTracker> pendingRpcs = new LinkedHashMap<RpcKey, RpcProgressTracker>();
    /**
     * Filled by RpcBase.deliverResponse and emptied by takeResponse or by expiry in
     * processPending.
     */
    public final Map<RpcKey, CachedResult> pendingResponses = new LinkedHashMap<RpcKey, CachedResult>();

    public static long allocateId() {
        return nextId.getAndIncrement();
    }

    public synchronized boolean isPending(String rpcName, String progressId) {
        return this.pendingRpcs.containsKey(new RpcKey(rpcName, progressId));
    }

    /**
     * Removes as it returns, so a second take for the same key gets null.
     */
    public synchronized CachedResult takeResponse(String rpcName, String progressId) {
        return this.pendingResponses.remove(new RpcKey(rpcName, progressId));
    }

    public synchronized void storeResponse(RpcKey key, CachedResult response) {
        this.pendingResponses.put(key, response);
    }

    public synchronized void clear() {
        SyncService.updateUiThreadFlag();
        this.pendingRpcs.clear();
        this.pendingResponses.clear();
    }

    /**
     * A call stays pending only while the id returned when it was sent equals the client's current
     * session token. If the token changes, for example after a reconnect, the call fails with
     * onNoInternet.
     */
    public synchronized void processPending() {
        SyncService.updateUiThreadFlag();
        String requestId = SyncService.INSTANCE.syncChatClient.sessionToken;
        Iterator<RpcProgressTracker> iter = this.pendingRpcs.values().iterator();
        while (iter.hasNext()) {
            RpcProgressTracker entry = iter.next();

            // INTERNET ERROR

            if (!Utils.equalsSafe(entry.request.requestId, requestId)) {
                Metrics.rpcMetric(entry.key.rpcName).networkErrorCount.count.incrementAndGet();
                entry.request.onNoInternet();
                iter.remove();
                continue;
            }

            // TIMEOUT ERROR

            if (entry.checkTimeout()) {
                Metrics.rpcMetric(entry.key.rpcName).timeoutCount.count.incrementAndGet();
                entry.request.onTimeout();
                iter.remove();
            }
        }

        // REMOVE EXPIRED RESPONSES

        Iterator<CachedResult> resultIter = this.pendingResponses.values().iterator();
        while (resultIter.hasNext()) {
            CachedResult result = resultIter.next();
            if (result.isExpired()) {
                resultIter.remove();
            }
        }
    }

    /**
     * The response layout is call name, progress id, server time, message, then an optional body
     * buffer. Responses whose key is not pending are read up to the message and ignored.
     */
    public synchronized void onResponse(DataInput input) {
        SyncService.updateUiThreadFlag();
        ByteReader reader = (ByteReader) input;

        String rpcName = reader.readString();
        String progressId = reader.readString();
        long rpcTimeMillis = reader.readLong();
        String message = reader.readString();

        RpcKey key = new RpcKey(rpcName, progressId);
        RpcProgressTracker entry = this.pendingRpcs.get(key);

        if (entry != null) {
            // REMOVE PENDING

            this.pendingRpcs.remove(key);

            // TIMING

            RpcMetric.RpcSample sample = Metrics.rpcMetric(key.rpcName).record(entry.startTime, rpcTimeMillis);
            AppLogger.isEnabled();
            AppLogger.logInfo("RpcFunc.sendRpc (network = %s ms, server = %s ms), rpc = %s, rpcProgressId = %s", sample.networkMillis, sample.serverMillis, entry.key.rpcName, entry.key.progressId);
            // Debug timing toasts appear only while loading and never for the one excluded call
            // name.
            if (ActivityLauncher.getPrefStore().isDebugReportEnabled() && SyncService.isLoading()) {
                String disabledRpcName = "v1/enterpriseGetSelfContact";
                if (!disabledRpcName.equals(rpcName)) {
                    AndroidUtils.showFormattedToast(R.string.str_rpc_time_msg, entry.key.rpcName, sample.networkMillis, sample.serverMillis, sample.responseMillis);
                }
            }

            // RESPONSE

            DataInput result = null;
            // A response with no body delivers a null value.
            if (reader.hasRemaining()) {
                result = reader.readBuffer();
            }
            completeRpc(entry, new CachedResult(true, false, message, result));
        }
    }

    /**
     * Three paths exist. An offline-capable success whose message matches the cached text replays
     * the cache. Any other offline-capable success re-caches and delivers the fresh bytes.
     * Everything else is delivered as received. For a non-replayable call getCachedText is null,
     * so a successful response always takes the re-cache path.
     */
    public synchronized void completeRpc(RpcProgressTracker entry, CachedResult response) {
        this.pendingRpcs.remove(entry.key);
        Rpc request = entry.request;
        if (request.offlineCapable
                && response != null
                && response.success) {
            // An unchanged message means the cached copy is current, so it is replayed instead of
            // re-stored; the replay ends the call's progress itself.
            if (response.message != null && Utils.equalsSafe((Object) response.message, (Object) request.getCachedText())) {
                if (request.sendCachedResponse()) {
                    return;
                }
            } else {
                // cacheResponse consumes the original buffer, so the returned copy is what gets
                // delivered. A null body stays null.
                CachedResult cachedResult = new CachedResult<DataInput>(true, false, response.message, request.cacheResponse(request, response));
                request.deliverResponse(cachedResult);
            }
        } else {
            request.deliverResponse(response);
        }
        // Also reached when replaying the cache fails, in which case nothing was delivered before
        // progress ends with "success".
        entry.sendProgressEnd("success");
    }

    public synchronized void addPending(RpcProgressTracker entry) {
        SyncService.updateUiThreadFlag();
        this.pendingRpcs.put(entry.key, entry);
    }

}
