package app.location;

import android.location.Location;

import c.d.a.a.n.j;

/**
 * Task completion callback that applies the last known location only when the task reports success
 * and a non-null result.
 */
public class LastLocationListener implements c.d.a.a.n.e_2<Location> {
    public final LocationManager manager;

    public LastLocationListener(final LocationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onComplete(final j<Location> task) {
        if (task.d() && task.b() != null) {
            LocationManager.updateLocation(this.manager, task.b());
        }
    }
}
