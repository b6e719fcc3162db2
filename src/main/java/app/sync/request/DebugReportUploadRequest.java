/*
 * Uploads a gzip-compressed debug report to v1/debug2. Once the server answers, it clears the
 * PrefSendDebugReport preference and deletes the trace file. If compression throws an IOException,
 * writeRequest returns false and writes no body.
 */
package app.sync.request;

import app.binary.PacketBuilder;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import contact.DataInput;
import contact.ProtocolMarker;

import java.io.IOException;

public class DebugReportUploadRequest extends Rpc {

    public final String reportPath;

    public DebugReportUploadRequest(long id, String reportPath) {
        super(id, "v1/debug2", "v1/debug2");
        this.reportPath = reportPath;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {
        byte[] bytes;
        try {
            bytes = ActivityLauncher.gzipCompress(reportPath);
        } catch (IOException e) {
            return false;
        }
        ((PacketBuilder) out).appendBytes(bytes);
        return true;
    }

    @Override
    public void onResponse(DataInput in) {
        try {
            // The flag is cleared before the delete, so a failed delete still leaves the
            // preference off.
            ActivityLauncher.getPrefStore().putBoolean2("PrefSendDebugReport", false);
            SyncService.INSTANCE.attachmentCache.traceFile.delete();
        } catch (Exception e) {
            // failures here are ignored
        }
    }
}
