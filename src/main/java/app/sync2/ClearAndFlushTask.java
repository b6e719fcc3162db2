/*
 * Drops the chat client connection, then asks SyncCentral to connect the network with argument 0.
 */
package app.sync2;

public final class ClearAndFlushTask implements Runnable {
    @Override
    public void run() {
        SyncService.INSTANCE.syncChatClient.disconnect();
        SyncCentral.connectNetwork(0L);
    }
}
