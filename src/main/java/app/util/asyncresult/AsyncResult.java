/*
 * Holder for a value loaded asynchronously. load schedules an AsyncLoadTask that reaches this
 * object only weakly, and deliver then receives either the value or an error. Here deliver ignores
 * both.
 */
package app.util.asyncresult;

import app.sync2.SyncService;

import java.lang.ref.WeakReference;

public class AsyncResult<V> {
    public final V value;

    public AsyncResult() {
        this.value = null;
    }

    public void load(String str, ResultCallback<V> resultCallback) {
        WeakReference weakReference = new WeakReference<>(this);
        SyncService.runOrPostNormal(str, new AsyncLoadTask(resultCallback, weakReference));
    }

    public AsyncResult(V v) {
        this.value = v;
    }

    public void deliver(V obj, Throwable th) {
    }
}
