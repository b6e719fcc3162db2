/*
 * Follow-up to a GeocodeTask. If the task is still reachable, its latLng, which is null when no
 * match was found, goes to a dialog shown by the activity behind the task's callback.
 */
package app.location;

import app.form.cell2.LocationCell;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

public final class ReverseGeocodeTask implements Runnable {
    public final WeakReference<GeocodeTask> ref;

    public ReverseGeocodeTask(final WeakReference<GeocodeTask> ref) {
        this.ref = ref;
    }

    @Override
    public void run() {
        final GeocodeTask task = this.ref.get();
        if (task != null) {
            final GeocodeTask.GeocodeCallback callback = task.callback;
            final LatLng argument = task.latLng;
            ((LocationCell.GeocodeHandler) callback).outer.activity.showDialog(1022, new Object[]{argument});
        }
    }
}
