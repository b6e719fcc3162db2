/*
 * Handles a pick from a header's photo menu by position. Position 0 opens image capture, 1
 * launches a request, and 2 starts a profile photo upload task for the header's contact on the
 * host activity. Other positions do nothing, so the order of the menu labels must match these
 * cases.
 */
package app.browser.viewholder;

import android.content.DialogInterface;

import app.sync.task2.ProfilePhotoUploadTask;
import app.ui.util.ActivityLauncher;

public class DialogMenuListener implements DialogInterface.OnClickListener {

    public final HeaderViewHolder owner;
    public DialogMenuListener(HeaderViewHolder owner) {this.owner = owner;}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // ProfileViewHolder's dialog passes the same request code numbers, so changing one
                // without the other makes the two menus behave differently.
                ActivityLauncher.openImageCapture(owner.host.hostActivity, 1003, null, null);
                break;
            case 1:
                ActivityLauncher.launchForRequest(owner.host.hostActivity, 1002);
                break;
            case 2:
                    app.contact.activity.ActionBarActivityBase activity = owner.host.hostActivity;
                    // Unlike the self profile menu, this passes the header's contact as the upload
                    // task's third argument.
                    activity.startBusyTask(new ProfilePhotoUploadTask(activity.getActivityId(), null, owner.contact));
                    dialog.dismiss();
                break;
        }

    }
}
