/*
 * Preloads items just outside the visible range of a RecyclerView with a LinearLayoutManager as
 * the user scrolls, leaving the actual loading to preloadItem. Scrolled pixels are summed, and the
 * check runs only after about 48 dp; the direction then comes from the first visible position.
 * preloadedEnd and backwardStart record how far each direction is already covered so repeats are
 * skipped, and moving one way resets the other's marker. The nested bitmap variant keeps the
 * latest few Glide preload targets and drops them when scrolling stops.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import app.contact.activity.ActionBarActivityBase;
import app.image.loader.ImageLoader;
import app.ui.AndroidUtils;

import com.bumptech.glide.request.target.Target;

public abstract class PreloadScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Extra positions covered beyond the first one off screen; a window of 5 preloads up to six
     * items per pass.
     */
    public final int windowSize;
    public volatile int lastFirstVisible;
    /**
     * Next position not yet preloaded going down; set to 0 after an upward pass.
     */
    public volatile int preloadedEnd;
    /**
     * Highest position still to preload going up; MAX_VALUE means no upward pass yet. After
     * preloading down to 0 it becomes -1, so later upward passes load nothing.
     */
    public volatile int backwardStart = Integer.MAX_VALUE;
    public int threshold;
    public int scrollAccum;
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    public LinearLayoutManager layoutManager;

    public PreloadScrollListener(RecyclerView recyclerView, int windowSize) {
        this.recyclerView = recyclerView;
        this.windowSize = windowSize;
        // Adapter and layout manager are read once here, so both must already be set on the
        // RecyclerView, and the layout manager must be a LinearLayoutManager.
        this.adapter = recyclerView.getAdapter();
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // make sure we only do work once scrolled a bit
        threshold = AndroidUtils.dpToPx(48);
    }

    public abstract void preloadItem(int pos);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // dy is signed, so a short scroll down and one back up can cancel out; the sum resets each
        // time it crosses the threshold, even when the first visible item is unchanged.
        scrollAccum += dy;
        if (Math.abs(scrollAccum) > threshold) {
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItem != lastFirstVisible) {
                // Example with window 5, 100 items and nothing loaded: first visible 2 and last
                // visible 8 preload 9..14 and set preloadedEnd to 15. Next, last visible 10 gives
                // 11..16, which preloadedEnd clips to 15..16.
                if (firstVisibleItem > lastFirstVisible) {
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    int preloadStart = lastVisible + 1;
                    int preloadEnd = Math.min(adapter.getItemCount() - 1, preloadStart + windowSize);
                    preloadStart = Math.max(preloadStart, preloadedEnd);
                    for (int i = preloadStart; i <= preloadEnd; i++) {
                        preloadItem(i);
                    }
                    preloadedEnd = preloadEnd + 1;
                    backwardStart = Integer.MAX_VALUE;
                } else if (firstVisibleItem < lastFirstVisible) {
                    // Going up from first visible 3 with window 5: end 2, start max(0, -3) = 0, so
                    // items 2, 1 and 0 load nearest-first and backwardStart becomes -1.
                    int preloadEnd = firstVisibleItem - 1;
                    if (preloadEnd >= 0) {
                        int preloadStart = Math.max(0, preloadEnd - windowSize);
                        preloadEnd = Math.min(preloadEnd, backwardStart);
                        for (int i = preloadEnd; i >= preloadStart; i--) {
                            preloadItem(i);
                        }
                        backwardStart = preloadStart - 1;
                        preloadedEnd = 0;
                    }
                }
                lastFirstVisible = firstVisibleItem;
            }
            scrollAccum = 0;
        }
    }

    public static abstract class BitmapPreloadScrollListener extends PreloadScrollListener {
        public int nextKey;
        /**
         * Insertion-ordered map that evicts its oldest entry once it holds more than five, so at
         * most five targets stay referenced.
         */
        public Map<Integer, Target<Bitmap>> bitmapCache = new LinkedHashMap<Integer, Target<Bitmap>>() {
            @Override
            public boolean removeEldestEntry(Map.Entry<Integer, Target<Bitmap>> eldest) {
                return size() > 5;
            }
        };

        public BitmapPreloadScrollListener(RecyclerView recyclerView, int windowSize) {
            super(recyclerView, windowSize);
        }

        public void preloadBitmap(ActionBarActivityBase activity, File imageFile, int size) {
            Target<Bitmap> bitmapTarget = ImageLoader.loadBitmapFromActivity(activity, imageFile).preload(size, size);
            // Keys only count up, so each preload gets its own slot and eviction follows call
            // order.
            bitmapCache.put(nextKey, bitmapTarget);
            nextKey += 1;
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Cleared on idle so finished preloads are not held after scrolling stops.
                bitmapCache.clear();
            }
        }
    }
}
