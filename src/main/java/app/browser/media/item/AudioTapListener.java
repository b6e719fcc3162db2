/*
 * A tap anywhere on an audio page's body shows or hides the pager activity's toolbar through the
 * adapter's activity.
 */
package app.browser.media.item;

import android.view.View;

import app.contact.activity.ThrottledClickListener;

public class AudioTapListener extends ThrottledClickListener {
    public final MediaBrowserPagerAdapter adapter;

    public AudioTapListener(final MediaBrowserPagerAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    @Override
    public void onClicked(final View v) {
        this.adapter.activity.toggleToolbar();
    }
}
