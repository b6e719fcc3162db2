/*
 * Handles choices from a dialog shown over the image pager. Choices 0 and 1 start activities for
 * request codes 1003 and 1002. Choice 2 starts a ProfilePhotoUploadTask, then closes the dialog
 * and the pager.
 */
package app.browser.media.section.image;

import android.content.DialogInterface;

import app.sync.task2.ProfilePhotoUploadTask;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.browser.media.image.BrowserImagePager;

public class ImageMenuListener implements DialogInterface.OnClickListener {

	public final BrowserImagePager pager;

	public ImageMenuListener(BrowserImagePager pager) {
		this.pager = pager;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			ActivityLauncher.launchForRequest(pager, 1003, null, null);
		} else if (which == 1) {
			ActivityLauncher.launchForRequest(pager, 1002, new Object[]{});
		} else if (which == 2) {
			// When the pager's contact equals the single user id, the task gets null as its
			// contact. Otherwise the contact is passed as it is, which may also be null.
			if (pager.contact != null && pager.contact.equals(ActivityLauncher.getSingleUserId())) {
				pager.startBusyTask(new ProfilePhotoUploadTask(pager.getActivityId(), null, null));
			} else {
				pager.startBusyTask(new ProfilePhotoUploadTask(pager.getActivityId(), null, pager.contact));
			}
			// Only choice 2 dismisses the dialog and finishes the pager here.
			dialog.dismiss();
			pager.finish();
		}
	}

}
