/*
 * Asks SyncCentral to connect the network, passing 0 as its argument.
 */
package app.sync2;

public final class FlushTask implements Runnable {
    @Override
    public void run() {
        SyncCentral.connectNetwork(0L);
    }
}
