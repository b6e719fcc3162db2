/*
 * A tap on a video page's body, outside the play button wrapper, shows or hides the pager
 * activity's toolbar.
 */
package app.browser.media.item;

import android.view.View;

import app.contact.activity.ThrottledClickListener;

public class VideoTapListener extends ThrottledClickListener {
    public final MediaBrowserPagerAdapter adapter;

    public VideoTapListener(final MediaBrowserPagerAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onClicked(final View v) {
        this.adapter.activity.toggleToolbar();
    }
}
