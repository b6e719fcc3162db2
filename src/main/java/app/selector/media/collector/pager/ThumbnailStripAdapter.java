/*
 * Feeds a RecyclerView strip of thumbnails that mirrors the collector's ViewPager. It shows one
 * item per page, plus a trailing add item while the page count is below the value
 * mediaList.getTypeCode returns for the collector's request code. The count is read live from the
 * pager's CollectorPagerAdapter. Each bound item stores its position in its ThumbnailViewHolder
 * and gets a selection border when that position is the pager's current page. Taps are handled by
 * the holder, which either moves the pager or finishes the collector.
 */
package app.selector.media.collector.pager;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.image.loader.ImageLoader;
import app.gallery.album.FileSelection;

import com.bumptech.glide.request.RequestOptions;

import com.lorvalix.R;
import com.lorvalix.view.selector.media.collector.SelectorMediaCollector;

public class ThumbnailStripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final SelectorMediaCollector collector;
    public final ViewPager pager;
    /**
     * A single ColorDrawable is shared by every thumbnail request and shown while a file decodes.
     */
    public ColorDrawable placeholder;
    public int thumbnailSize;
    public final CollectorPagerAdapter pagerAdapter;
    public FileSelection mediaList;
    public ThumbnailStripAdapter(SelectorMediaCollector collector, ViewPager pager, int thumbnailSize, FileSelection mediaList) {
        this.collector = collector;
        this.pager = pager;
        this.mediaList = mediaList;
        // Ids are the positions themselves (see getItemId), so an id follows a slot, not a file.
        setHasStableIds(true);

        Resources r = collector.getResources();
        placeholder = new ColorDrawable(r.getColor(R.color.color_background_tertiary));
        this.thumbnailSize = thumbnailSize;
        // The pager must already hold a CollectorPagerAdapter when this constructor runs; the cast
        // fails for any other adapter type.
        pagerAdapter = (CollectorPagerAdapter) pager.getAdapter();
        // This listener does nothing on page changes. The selection border set in onBindViewHolder
        // therefore moves only when items are bound again.
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The collector's own page listener rebinds the strip; the pager's pages are left
                // untouched.
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = pagerAdapter.getCount();
        // One extra slot for the "add" item while below the limit
        if(count < mediaList.getTypeCode(collector.requestCode)) {
            count++;
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ThumbnailViewHolder viewHolder = (ThumbnailViewHolder)holder;
        int mediaSize = pagerAdapter.getCount();
        // The add slot is the index equal to the page count, and it exists only while that count
        // is under the limit; this test matches getItemCount and ThumbnailViewHolder.onClick.
        if(mediaSize < mediaList.getTypeCode(collector.requestCode) && mediaSize == position) {
            final int padding = (int) collector.getResources().getDimension(R.dimen.default_gap);
            viewHolder.itemView.setPadding(padding, padding, padding, padding);
            ImageLoader.loadDrawableResource(collector, R.drawable.ic_vo_fab_add)
            .apply(new RequestOptions().dontAnimate())
            .into(viewHolder.thumbnail);
        } else {
            // Padding is reset because a recycled holder may earlier have been the padded add
            // slot.
            viewHolder.itemView.setPadding(0, 0, 0, 0);
            ImageLoader.loadBitmapFromActivity(collector, pagerAdapter.mediaList.getFile(position))
            .apply(new RequestOptions().override(thumbnailSize, thumbnailSize).placeholder(placeholder).dontAnimate().disallowHardwareConfig())
            .into(viewHolder.thumbnail);
        }
        boolean selectionMode = pager.getCurrentItem() == position;
        viewHolder.position = position;
        if(selectionMode) {
            Resources r = holder.itemView.getResources();
            viewHolder.clickShade.setBackgroundDrawable(r.getDrawable(R.drawable.border_selection));
        } else {
            viewHolder.clickShade.setBackgroundDrawable(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.base_list_item_icon, parent, false);
        ThumbnailViewHolder holder = new ThumbnailViewHolder(collector, view, pager, mediaList);
        return holder;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
