/*
 * Wraps a StatsFragment's buildTable in a Runnable, so a table rebuild can be handed to anything
 * that runs Runnables.
 */
package app.debug.dashboard;

public class RefreshRunnable implements Runnable {
    public final StatsFragment fragment;
    
    public RefreshRunnable(StatsFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        fragment.buildTable();
    }
}
