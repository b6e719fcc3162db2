/*
 * Drops a TimedWeakReference's strong hold when run, leaving only the weak reference.
 */
package app.ui;

public class ClearRefTask implements Runnable {

    public final TimedWeakReference ref;

    public ClearRefTask(TimedWeakReference ref) {
        this.ref = ref;
    }

    @Override
    public void run() {
        ref.strongRef = null;
    }
}
