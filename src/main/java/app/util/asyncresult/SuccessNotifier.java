/*
 * Main-thread runnable that hands a loaded value to the waiting AsyncResult as deliver(value,
 * null). The value travels inside a separate AsyncResult wrapper. If the target was already
 * collected, nothing happens.
 */
package app.util.asyncresult;

import java.lang.ref.WeakReference;

public final class SuccessNotifier implements Runnable {
    public final WeakReference reference;
    public final AsyncResult result;

    public SuccessNotifier(WeakReference weakReference, AsyncResult asyncResult) {
        this.reference = weakReference;
        this.result = asyncResult;
    }

    @Override
    public void run() {
        AsyncResult asyncResult = (AsyncResult) this.reference.get();
        if (asyncResult != null) {
            asyncResult.deliver(this.result.value, null);
        }
    }
}
