/*
 * Completion handler for the fused provider's last-known-location query. It passes a successful
 * non-null result to LocationManager.applyLocation; failures and empty results leave the manager
 * unchanged.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LastLocationListener implements OnCompleteListener<Location> {
    public final LocationManager manager;

    public LastLocationListener(final LocationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onComplete(final Task<Location> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            LocationManager.updateLocation(this.manager, task.getResult());
        }
    }
}
