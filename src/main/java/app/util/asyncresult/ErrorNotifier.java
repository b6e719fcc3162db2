/*
 * Main-thread runnable that passes a failure to the waiting AsyncResult as deliver(null, error).
 * If that holder was already garbage-collected, the error is dropped without notice.
 */
package app.util.asyncresult;

import java.lang.ref.WeakReference;

public final class ErrorNotifier implements Runnable {
    public final Throwable error;
    public final WeakReference reference;

    public ErrorNotifier(WeakReference weakReference, Throwable th) {
        this.reference = weakReference;
        this.error = th;
    }

    @Override
    public void run() {
        AsyncResult asyncResult = (AsyncResult) this.reference.get();
        if (asyncResult != null) {
            asyncResult.deliver(null, this.error);
        }
    }
}
