/*
 * On each click, reads the original text from the status's currentStatusText and passes it,
 * together with the status, to ActivityLauncher.openStatusEditor.
 */
package updater.singlestatus;

import android.view.View;

import app.ui.util.ActivityLauncher;
import app.contact.activity.ThrottledClickListener;

import com.lorvalix.view.updater.single.status.UpdaterSingleStatus;

public class StatusClickListener extends ThrottledClickListener {

    public final UpdaterSingleStatus status;

    public StatusClickListener(UpdaterSingleStatus status) {
        this.status = status;
    }

    @Override
    public void onClicked(View view) {
        String statusText = status.currentStatusText.getOriginal();
        ActivityLauncher.openStatusEditor(status, statusText);
    }
}
