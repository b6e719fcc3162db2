/*
 * Background task that loads recent messages for a load request and hands the outcome back to an
 * AsyncResult on the main thread. Success and failure are each posted as their own notifier
 * runnable. The result holder is reached only through a weak reference, so it may be gone by the
 * time of delivery.
 */
package app.util.asyncresult;

import app.chat.store.DbMessageCentral;
import app.ui.AndroidUtils;

import java.lang.ref.WeakReference;

public final class AsyncLoadTask implements Runnable {
    public final ResultCallback callback;
    public final WeakReference reference;

    public AsyncLoadTask(ResultCallback resultCallback, WeakReference weakReference) {
        this.callback = resultCallback;
        this.reference = weakReference;
    }

    @Override
    public void run() {
        try {
            // The callback is always the store's load request; its query runs here off the main thread
            DbMessageCentral.LoadRequest request = (DbMessageCentral.LoadRequest) this.callback;
            Object value = request.owner.store.loadRecentMessages(request.key);
            WeakReference weakReference = this.reference;
            AndroidUtils.mainHandler.post(new SuccessNotifier(weakReference, new AsyncResult(value)));
        } catch (Throwable e) {
            AndroidUtils.mainHandler.post(new ErrorNotifier(this.reference, e));
        }
    }
}
