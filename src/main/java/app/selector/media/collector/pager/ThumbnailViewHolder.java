/*
 * Holds one item of the thumbnail strip and turns taps on its click shade into an action. A tap
 * either moves the pager to that item's page or, on the trailing add slot, calls the collector's
 * finishWithSelection. The position field is written by ThumbnailStripAdapter.onBindViewHolder,
 * and it is the index the tap acts on.
 */
package app.selector.media.collector.pager;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.gallery.album.FileSelection;

import com.lorvalix.R;
import com.lorvalix.view.base.ImageViewSquare;
import com.lorvalix.view.selector.media.collector.SelectorMediaCollector;

public class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final SelectorMediaCollector collector;
    public final ImageViewSquare thumbnail;
    public final View clickShade;
    public final ViewPager pager;
    public int position;
    public FileSelection mediaList;

    public ThumbnailViewHolder(SelectorMediaCollector collector, View itemView, ViewPager pager, FileSelection mediaList) {
        super(itemView);
        this.collector = collector;
        this.pager = pager;
        this.mediaList = mediaList;
        thumbnail = (ImageViewSquare) itemView.findViewById(R.id.photo);
        // The shared list-item layout's title and subtitle are hidden, leaving only the thumbnail.
        TextView title = (TextView)itemView.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        TextView subtitle = (TextView)itemView.findViewById(R.id.subtitle);
        subtitle.setVisibility(View.GONE);

        clickShade = itemView.findViewById(R.id.clickShade);
        clickShade.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int mediaSize = pager.getAdapter().getCount();
        // This is the same add-slot test as in the strip adapter: the slot index equals the page
        // count while that count is below the limit.
        if(mediaSize < mediaList.getTypeCode(collector.requestCode) && mediaSize == position) {
            collector.finishWithSelection();
        } else {
            pager.setCurrentItem(position, true);
        }
    }
}
