/*
 * Base pager adapter whose pages are zoomable PhotoView images of files. Subclasses build each
 * page through createPageView, which adds the view to the container and returns it as the page
 * key. destroyItem and isViewFromObject rely on that key being the view itself. A tap on any page
 * calls the activity's toggleToolbar.
 */
package app.dialog;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.lorvalix.R;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import app.image.loader.ImageLoader;

public abstract class MediaPagerAdapter extends PagerAdapter {

    public BaseMediaPagerActivity activity;

    public MediaPagerAdapter(BaseMediaPagerActivity v) {
        activity = v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Rebuilds the pages after the underlying items changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public View createPageView(ViewGroup container, File file) {
        PhotoView photoView = new PhotoView(container.getContext());
        PhotoViewAttacher attacher = new PhotoViewAttacher(photoView);
        attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                activity.toggleToolbar();
            }
        });

        RequestBuilder<Drawable> request = ImageLoader.loadDrawableFromActivity(activity, file);
        // The file's last-modified time is the cache signature, so an edited file at the same path
        // loads again; disk caching and the fade animation are both off.
        RequestOptions options = new RequestOptions()
                .signature(new ObjectKey(String.valueOf(file.lastModified())))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        request.apply(options);
        request.into(photoView);
        // Names ending in png in any case, such as photo.PNG, get the bkg_primary colour behind
        // the page; all others clear the container background.
        if (file.getName().toLowerCase().endsWith("png")) {
            int color = container.getResources().getColor(R.color.bkg_primary);
            container.setBackgroundColor(color);
        } else {
            container.setBackgroundDrawable(null);
        }

        // Added at full size; the returned view is what destroyItem later removes.
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }
}
