/*
 * Immutable after construction; the creation time is taken when the object is built, so age is
 * measured from then, not from when the call was sent.
 */
package app.sync.request;

import app.sync.model.SyncConstants;

/**
 * The outcome of one call: whether it succeeded, whether it was replayed from the local cache,
 * the server's message (its version of the data) and the decoded value. Results parked in
 * RpcManager for a screen to pick up are dropped once they are older than CACHE_TTL.
 */
public class CachedResult<T> {
    public final boolean success;
    public final boolean cached;
    public final String message;
    public final T value;
    public final long createdTime;

    public CachedResult(boolean success, boolean cached, String message, T value) {
        this.success = success;
        this.cached = cached;
        this.message = message;
        this.value = value;
        this.createdTime = System.currentTimeMillis();
    }

    public boolean isExpired() {
        // Strictly greater: a result exactly CACHE_TTL milliseconds old still counts as fresh.
        return System.currentTimeMillis() - this.createdTime > SyncConstants.CACHE_TTL;
    }
}
