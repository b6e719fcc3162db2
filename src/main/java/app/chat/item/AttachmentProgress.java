/*
 * Wraps the size label, circular progress bar and tap target of an attachment row and drives them
 * from the row's transfer state. The constructor looks the views up under a parent, and any of
 * them may be absent. updateState picks a mode from the result and type codes and reports a
 * boolean through ProgressCallback. For an ongoing transfer it reads the shared SyncService
 * progress registry by row id to choose indeterminate, percentage or finished display. Every
 * setter skips views that are null, so layouts without some of these views still work.
 */
package app.chat.item;

import android.view.View;
import android.widget.TextView;

import app.presence.state.ProgressRecord;
import app.presence.state.ProgressState;
import app.sync2.SyncService;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.CircularProgressBar;

public class AttachmentProgress {
    public final View clickArea;
    public TextView sizeText;
    public CircularProgressBar progressBar;

    public AttachmentProgress(final View parent) {
        sizeText = parent.findViewById(R.id.itemAttachSize);
        progressBar = parent.findViewById(R.id.itemProgressBar);

        View clickArea = parent.findViewById(R.id.itemProgressBarClickable);
        // With no dedicated tappable view in the layout, the progress bar itself becomes the tap
        // target. clickArea is null only when both lookups fail.
        if (clickArea == null) {
            clickArea = progressBar;
        }

        this.clickArea = clickArea;
    }

    public void setCancelable(boolean editable) {
        if (progressBar != null) {
            progressBar.setCancel(editable);
        }
    }

    public void setIndeterminateState(boolean indeterminate) {
        if (progressBar != null) {
            // Progress is cleared only when entering indeterminate mode. Switching back to
            // determinate keeps the bar's last value until animateTo sets a new one.
            if (indeterminate) {
                progressBar.resetProgress();
            }

            progressBar.setIndeterminate(indeterminate);
        }
    }

    public void setVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }

        if (sizeText != null) {
            sizeText.setVisibility(visibility);
        }

        if (clickArea != null) {
            clickArea.setVisibility(visibility);
        }
    }

    public void setSizeText(String formattedSize) {
        if (sizeText != null) {
            sizeText.setText(formattedSize);
        }
    }

    /**
     * The branches are tested in order, so type 21 wins over any result, and result 2 wins over
     * type 19. The callback gets true for upload, download and in-progress states. A finished
     * percentage calls it twice: first true, then false.
     */
    public void updateState(final String rowId, byte result, byte type, final ProgressCallback callback) {
        if (type == 21) {
            callback.onResult(false);
        }

        // upload mode
        else if (result == 2) {
            callback.onResult(true);
            if (progressBar != null) {
                progressBar.setUpload(true);
            }
        }

        // download mode
        else if (type == 19) {
            callback.onResult(true);
            if (progressBar != null) {
                progressBar.setDownload(true);
            }
        }

        else if (result == 1 || type == 18) {
            callback.onResult(true);

            // Without a registry entry the bar is shown determinate and cancelable, holding
            // whatever value it already had.
            final ProgressState progressState = SyncService.INSTANCE.progressRegistry.get(rowId);
            if (progressState == null) {
                setIndeterminateState(false);
                setCancelable(true);
            } else {
                // Registry entries are cast to ProgressRecord, and a null percentage means the
                // progress is unknown.
                final Integer percentage = ((ProgressRecord) progressState).getProgress();

                if (percentage == null) {
                    setIndeterminateState(true);
                    setCancelable(true);
                } else if (percentage > SyncService.getResources().getInteger(R.integer.max_progress_value) && percentage < 100) {
                    setIndeterminateState(true);
                    setCancelable(true);
                } else if (percentage < 100) {
                    setIndeterminateState(false);
                    if (progressBar != null) {
                        progressBar.animateTo(percentage);
                    }
                    setCancelable(true);
                } else {
                    callback.onResult(false);
                }
            }
        }

        else {
            callback.onResult(false);
        }
    }

    /**
     * Receives the decision from updateState, possibly twice in one call.
     */
    public interface ProgressCallback {
        void onResult(boolean proceed);
    }
}
