/*
 * Runnable wrapper that asks SyncCentral to download polls when executed.
 */
package app.sync2;

public final class DelegateTask implements Runnable {
    @Override
    public void run() {
        SyncCentral.downloadPolls();
    }
}
