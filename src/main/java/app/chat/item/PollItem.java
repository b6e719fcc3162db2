/*
 * Shows a horizontal pager of images with dot indicators inside a chat message, sized to the given
 * width and height. On each page change all dots are enabled and the selected one disabled, and
 * the index is stored in the activity extras under a key built from the message creator.
 * PollImageAdapter is an inner class that shares pager, context, width and height with the item.
 * It creates one center-cropped ImageView per file and loads it through ImageLoader with an
 * optional bitmap placeholder. onItemClick opens the full-screen image pager at the current page.
 */
package app.chat.item;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.chat.poll.PollMessageView;
import app.contact.activity.ActionBarActivityBase;
import app.image.loader.ImageLoader;
import app.poll.vote.PollState;
import app.ui.util.ActivityLauncher;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PollItem implements ChatItemView {
    public final ViewPager pager;
    public final LinearLayout dots;
    public final ActionBarActivityBase context;
    public final PollMessageView message;
    public final View view;

    public int height;
    public int width;

    public PollItem(final PollMessageView message, int width, int height) {
        this.message = message;
        this.context = message.context;
        this.width = width;
        this.height = height;

        final LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.chat_list_item_pager_poll, null);
        pager = view.findViewById(R.id.detailsPager);
        dots = view.findViewById(R.id.pagerDots);

        pager.setVisibility(View.VISIBLE);
        dots.setVisibility(View.VISIBLE);

        pager.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                for (int j = 0; j < dots.getChildCount(); j++) {
                    dots.getChildAt(j).setEnabled(true);
                }
                // The disabled dot marks the current page, so the dots container needs at least as
                // many children as there are pages.
                dots.getChildAt(i).setEnabled(false);

                context.putExtra(getPositionKey(), i);
            }
        });
    }

    public final String getPositionKey() {
        // The key depends only on the creator id, so pagers of messages from the same creator
        // share one stored position.
        return "ChatCompPager.Pos." + ((PollState) message.message).getCreatorId();
    }

    @Override
    public boolean onItemClick(final View host) {
        // Only clicks on views that are direct children of a ViewPager count, and that pager's
        // adapter is assumed to be a PollImageAdapter.
        if (host.getParent() instanceof ViewPager) {
            final ViewPager pg = (ViewPager) host.getParent();
            final int currentIndex = pg.getCurrentItem();

            final PollImageAdapter adapter = (PollImageAdapter) pg.getAdapter();
            final List<File> mediaItems = new ArrayList<>();
            final List<String> mediaCapts = new ArrayList<>();

            File current = null;
            
            for (int i = 0; i < adapter.files.length; i++) {
                File f = adapter.files[i];
                mediaItems.add(f);

                // Captions are kept parallel to the files, one null per image.
                mediaCapts.add(null);

                // current stays null if the pager index does not match any file.
                if (i == currentIndex) {
                    current = f;
                }
            }

            // The position is saved before leaving, the same way a page swipe saves it.
            context.putExtra(getPositionKey(), currentIndex);
            ActivityLauncher.launchImagePager(context, mediaItems, current, adapter.key, mediaCapts, null);

            return true;
        }

        return false;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setSelected(boolean selected) {

    }

    public class PollImageAdapter extends PagerAdapter {
        public final File[] files;
        public final Bitmap[] bitmaps;
        public final String key;

        public ImageView[] imageViews;

        public PollImageAdapter(String key, final File[] files, final Bitmap[] bitmaps) {
            this.key = key;
            this.files = files;
            this.bitmaps = bitmaps;
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView iv = new ImageView(context);
            container.addView(iv);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // addView gave the page default layout params, which are resized here to match the
            // pager so every page fills it.
            final ViewGroup.LayoutParams params1 = pager.getLayoutParams();
            final ViewGroup.LayoutParams params2 = iv.getLayoutParams();
            params2.width = params1.width;
            params2.height = params1.height;

            // The visibility listener is told about each new page only while the message is not
            // locked.
            if (message.listener != null && !message.locked) {
                message.listener.onVisibilityChanged(iv, true);
            }

            // The array is allocated lazily on the first page and sized to the file count, so
            // position must stay below files.length.
            if (imageViews == null) {
                imageViews = new ImageView[files.length];
            }

            imageViews[position] = iv;

            // bitmaps may be null or shorter than files. Pages without a matching entry load with
            // no placeholder.
            final Bitmap bitmap = bitmaps == null || bitmaps.length <= position ?
                    null : bitmaps[position];

            final RequestBuilder<Drawable> requestBuilder = ImageLoader.loadDrawable(context, files[position]);
            // Glide's Target.SIZE_ORIGINAL equals Integer.MIN_VALUE, so a zero width or height
            // loads that side at the image's own size.
            requestBuilder.apply(new RequestOptions()
                    .placeholder(bitmap == null ? null : new BitmapDrawable(bitmap))
                    .override(width == 0 ? Integer.MIN_VALUE : width, height == 0 ? Integer.MIN_VALUE : height)
                    .dontAnimate());

            requestBuilder.into(imageViews[position]);

            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the slot drops the reference to the destroyed page, and a later
            // instantiateItem at this position refills it.
            if (imageViews != null) {
                imageViews[position] = null;
            }

            container.removeView((View) object);
        }

    }
}
