/*
 * Weak reference that also holds a strong reference to its referent for about 1500 ms after
 * construction, or until the first get.
 */
package app.ui;

import java.lang.ref.WeakReference;

public class TimedWeakReference<T> extends WeakReference<T> {

    public T strongRef;

    public TimedWeakReference(T referent) {
        super(referent);
        strongRef = referent;
        ClearRefTask task = new ClearRefTask(this);
        AndroidUtils.mainHandler.postDelayed(task, 1500);
    }

    @Override
    public T get() {
        T ref = strongRef;
        if (ref == null)
            ref = super.get();
        // Only the first get can use the strong hold; later calls rely on the weak reference
        // alone.
        strongRef = null;
        return ref;
    }
}
