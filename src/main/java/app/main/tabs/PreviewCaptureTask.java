/*
 * Snapshots the laid-out poll preview held in a ScrollView and hands the bitmap, the poll token
 * and the poll state to the activity's photo-info display.
 */
package app.main.tabs;

import android.graphics.Bitmap;
import android.widget.ScrollView;

import app.poll.vote.PollState;
import app.token.Token;
import app.ui.AndroidUtils;

import com.lorvalix.view.main.DeepLinkActivity;

public class PreviewCaptureTask implements Runnable {
    public final DeepLinkActivity activity;
    public final ScrollView scrollView;
    public final Token syncId;
    public final PollState message;

    public PreviewCaptureTask(DeepLinkActivity activity, ScrollView scrollView, Token syncId, PollState message) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.syncId = syncId;
        this.message = message;
    }

    @Override
    public void run() {
        // The task runs after a delay, so it does nothing if the activity was destroyed meanwhile.
        if (!activity.destroyed) {
            // The size comes from the ScrollView's first child, which is the whole message rather
            // than the visible viewport. getBitmapFromView takes height before width.
            int height = scrollView.getChildAt(0).getHeight();
            int width = scrollView.getChildAt(0).getWidth();
            Bitmap bitmap = AndroidUtils.getBitmapFromView(scrollView, height, width);
            DeepLinkActivity.accessShowPhotoInfo(activity, syncId, message, bitmap);
        }
    }
}
