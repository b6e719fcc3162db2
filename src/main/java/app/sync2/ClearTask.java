/*
 * Disconnects the shared chat client of the SyncService singleton and does nothing else.
 */
package app.sync2;

public final class ClearTask implements Runnable {
    @Override
    public void run() {
        SyncService.INSTANCE.syncChatClient.disconnect();
    }
}
