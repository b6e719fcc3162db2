/*
 * Captures a sync state: an enabled flag, a fresh SyncLocationInfo and the creation time in
 * milliseconds, with no last sync token.
 */
package app.form.field;

import app.token.Token;
import app.util.Utils;
import com.weltatix.model.poll.SyncLocationInfo;

public class SyncSnapshot {
    public final boolean enabled;
    public final Token lastSync;
    public final SyncLocationInfo info;
    public final long timestamp;

    public SyncSnapshot(boolean enabled) {
        this.info = new SyncLocationInfo();
        this.timestamp = System.currentTimeMillis();
        this.enabled = enabled;
        this.lastSync = null;
    }

    @Override
    public boolean equals(final Object obj) {
        SyncSnapshot other = (SyncSnapshot) obj;
        // Equality includes the millisecond timestamp, so two snapshots built at different times
        // do not compare equal even when their other fields match.
        return other != null &&
                Utils.equalsSafe(this.enabled, other.enabled) &&
                Utils.equalsSafe(this.lastSync, other.lastSync) &&
                Utils.equalsSafe(this.info, other.info) &&
                Utils.equalsSafe(this.timestamp, other.timestamp);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Utils.hashAll(enabled, lastSync, info, timestamp);
    }
}
