/*
 * The listener also ties this spinner to the activity's readiness flag, so a pick counts as a
 * settings change only after the spinners are marked ready.
 */
package app.creator.poll;

import android.view.View;
import android.widget.AdapterView;

import com.lorvalix.R;
import com.lorvalix.view.creator.poll.CpSettingsActivity;

/**
 * Stores the position picked in the "ends on" spinner of {@link CpSettingsActivity}.
 */
public class EndsOnSelectedListener implements AdapterView.OnItemSelectedListener {
    public final CpSettingsActivity activity;

    public EndsOnSelectedListener(final CpSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // no-op
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final int parentId = parent.getId();
        // Only the spinnerEndsOn view is handled; a selection from any other AdapterView this is
        // attached to is ignored.
        if (parentId == R.id.spinnerEndsOn) {
            activity.endsOnIndex = position;
            // spinnersReady is set by PrimarySpinnerListener after its first callback, so earlier
            // selections here store the index without ticking the checkbox or flagging a change.
            if (activity.spinnersReady) {
                activity.checkPollMode.setChecked(true);
                activity.settingsChanged = true;
            }
        }
    }
}
