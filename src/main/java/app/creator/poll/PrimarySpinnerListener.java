/*
 * Copies the start mode spinner's position into the activity and owns the spinnersReady flag that
 * the other spinner listeners check. Its first callback only sets that flag; every later one also
 * ticks the poll mode checkbox and flags the settings as changed.
 */
package app.creator.poll;

import android.view.View;
import android.widget.AdapterView;

import com.lorvalix.view.creator.poll.CpSettingsActivity;

public class PrimarySpinnerListener implements AdapterView.OnItemSelectedListener {
    public final CpSettingsActivity activity;

    public PrimarySpinnerListener(final CpSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        // Reads the position from startModeSpinner rather than from the callback argument,
        // narrowed to a byte.
        activity.startMode = (byte)activity.startModeSpinner.getSelectedItemPosition();
        if (this.activity.spinnersReady) {
            this.activity.checkPollMode.setChecked(true);
            this.activity.settingsChanged = true;
        } else {
            // the first callback comes from the initial selection, later ones are user changes
            this.activity.spinnersReady = true;
        }
    }
}
