/*
 * Supplies the pages of the collector's ViewPager, one per file in a FileSelection. When the
 * selection's multiple flag is true, a page is a bare ImageView filled through ImageLoader.
 * Otherwise it is an inflated video layout whose thumbnail, VideoView and play button are wired to
 * a VideoPlayClickListener and a VideoCompletionListener. The page view itself is the pager's key
 * object, so adding, matching and removing a page all act on that one view.
 */
package app.selector.media.collector.pager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import app.image.loader.ImageLoader;
import app.gallery.album.FileSelection;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;
import com.lorvalix.view.selector.media.collector.SelectorMediaCollector;

import java.io.File;

public class CollectorPagerAdapter extends PagerAdapter {
    public SelectorMediaCollector collector;
    public FileSelection mediaList;
    public CollectorPagerAdapter(SelectorMediaCollector collector, ViewPager pager, FileSelection mediaList) {
        this.collector = collector;
        this.mediaList = mediaList;
    }

    @Override
    public int getCount() {
        // A null selection yields zero pages, so instantiateItem, which reads mediaList, is never
        // reached.
        return mediaList == null ? 0 : mediaList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        View itemView;
        File file = mediaList.getFile(position);
        // The page kind is chosen by the selection's multiple flag alone: true gives a still
        // image, false gives the video player layout.
        if(mediaList.multiple) {
            ImageView imageView = new ImageView(parent.getContext());
            itemView = imageView;
            // Disk caching is off, so each time a page is recreated the file is decoded again
            // instead of being served from Glide's disk cache.
            ImageLoader.loadDrawableFromActivity(collector, file)                    .apply(new RequestOptions().dontAnimate().diskCacheStrategy(DiskCacheStrategy.NONE))
            .into(imageView);
            // The two -1 values are MATCH_PARENT for width and height, so the page fills the
            // pager.
            parent.addView(itemView, -1, -1);
        } else {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View pagerLayout = inflater.inflate(R.layout.selector_video_collector_pager, null);
            itemView = pagerLayout;
            parent.addView(pagerLayout, -1, -1);

            ImageView thumbnail = (ImageView)pagerLayout.findViewById(R.id.thumbnailImageView);
            VideoView videoView = (VideoView)pagerLayout.findViewById(R.id.videoView);
            ImageView playButton = (ImageView)pagerLayout.findViewById(R.id.playButton);

            RequestBuilder<Drawable>  thumbnailLoader = Glide.with(collector).load(file).apply(new RequestOptions().dontAnimate());
            thumbnailLoader.into(thumbnail);

            // Every video page starts in the stopped state; the click listener switches this icon
            // to pause while the video plays.
            playButton.setImageResource(R.drawable.ic_play);

            // When playback ends, this listener brings the thumbnail back, hides the video and
            // rewinds it, which returns the page to its starting state.
            videoView.setOnCompletionListener(new VideoCompletionListener(this, thumbnail, videoView, playButton));
            videoView.setVideoPath(file.getAbsolutePath());

            playButton.setOnClickListener(new VideoPlayClickListener(this, false, videoView, playButton, thumbnail));

        }
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
        // The object passed in is the view returned by instantiateItem, so this detaches exactly
        // that page.
        parent.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Makes the pager recreate every page whenever notifyDataSetChanged is called.
     *
     * @return POSITION_NONE
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
