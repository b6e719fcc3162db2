/*
 * Starts the image crop screen once an attach task has finished, or reports the task's error. The
 * activity is held weakly, and nothing happens if it is already gone. The task must be an
 * ImageAttachTask, because its result and error text are read through that cast, and a missing
 * result dismisses the progress dialog and shows the error.
 */
package app.contact.activity;

import android.os.Bundle;

import com.lorvalix.view.filter.imgcrop.FilterImageCrop;

import app.core.view.picker.result.FileResultHelper;

import java.lang.ref.WeakReference;

public final class CropLauncher implements Runnable {
    public final CropTask task;
    public final WeakReference activityRef;
    public final Bundle extras;

    public CropLauncher(WeakReference activityRef, CropTask task, Bundle extras) {
        this.activityRef = activityRef;
        this.task = task;
        this.extras = extras;
    }

    @Override
    public void run() {
        ActionBarActivityBase base = (ActionBarActivityBase) activityRef.get();
        if (base == null) {
            return;
        }
        FileResultHelper result = ((ImageAttachTask) task).result;
        if(result == null) {
            base.dismissProgressDialog();
            base.showToastRes(((ImageAttachTask) task).errorResId);
        }  else if (extras != null) {
            int image_profile_width = extras.getInt("aspect_x", 0);
            int image_profile_height = extras.getInt("aspect_y", 0);
            result.intent.putExtra("aspect_x", image_profile_width);
            result.intent.putExtra("aspect_y", image_profile_height);
            result.intent.setClass(base, FilterImageCrop.class);
            base.startActivityForResult(result.intent, 6709);
        } else {
            result.intent.setClass(base, FilterImageCrop.class);
            base.startActivityForResult(result.intent, 6709);
        }
    }
}
