/*
 * Copies the action spinner's position into the activity's actionMode. It never sets spinnersReady
 * itself, so its selections count as user changes only after PrimarySpinnerListener's first
 * callback; from then on each one also ticks the poll mode checkbox and flags the settings as
 * changed.
 */
package app.creator.poll;

import android.view.View;
import android.widget.AdapterView;

import com.lorvalix.view.creator.poll.CpSettingsActivity;

public class SecondarySpinnerListener implements AdapterView.OnItemSelectedListener {
    public final CpSettingsActivity activity;

    public SecondarySpinnerListener(final CpSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        this.activity.actionMode = (byte)this.activity.actionSpinner.getSelectedItemPosition();
        if (this.activity.spinnersReady) {
            this.activity.checkPollMode.setChecked(true);
            this.activity.settingsChanged = true;
        }
    }
}
