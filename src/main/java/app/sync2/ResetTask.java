/*
 * Runs a SyncService reset with preserveCaches false, passing keepData on as the clearFiles
 * argument.
 */
package app.sync2;

public final class ResetTask implements Runnable {
    public final boolean keepData;

    public ResetTask(boolean keepData) {
        this.keepData = keepData;
    }

    @Override
    public void run() {
        SyncService.INSTANCE.reset(false, keepData);
    }
}
