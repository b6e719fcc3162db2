/*
 * Shows a vertical list of sections. Each row holds a title, a more button and a horizontal
 * RecyclerView of that section's channels. The nested ChannelListAdapter is created the first time
 * a holder is bound and reused on later binds through setItems.
 */
package app.browser.channels;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.contact.activity.ActionBarActivityBase;

import java.util.ArrayList;
import java.util.List;

public class SectionAdapter extends RecyclerView.Adapter {

    /**
     * Set from outside; while it is null the list shows no rows.
     */
    public List<Section> sections;
    public ActionBarActivityBase activity;

    public SectionAdapter(ActionBarActivityBase context)
    {
        this.activity= context;
    }

    @Override
    public int getItemCount()
    {
        return sections!=null?sections.size():0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new SectionViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        SectionViewHolder viewHolder = (SectionViewHolder) holder;

        viewHolder.bindTitle(sections, position);
        // The listener captures the position at bind time.
        viewHolder.moreButton.setOnClickListener(new MoreChannelClickListener(viewHolder, position));
        ArrayList<ChannelItem> items = sections.get(position).channels;

        // A section with 4 items hides and disables the more button; a section with 5 or more
        // shows and enables it.
        int maxSize= 5;

        if(items.size()<maxSize)
        {
            viewHolder.moreButton.setEnabled(false);
            viewHolder.moreButton.setVisibility(View.GONE);
        }else
        {
            viewHolder.moreButton.setEnabled(true);
            viewHolder.moreButton.setVisibility(View.VISIBLE);
        }

        // The layout manager, fixed size and nested scrolling are configured once per holder, and
        // orientation 0 is horizontal. Later binds of a recycled holder only swap the items.
        if(viewHolder.channelAdapter==null)
        {
            viewHolder.channelAdapter= new ChannelListAdapter(activity, items, false);
            viewHolder.recyclerView.setHasFixedSize(true);
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(viewHolder.recyclerView.getContext(), 0, false));
            viewHolder.recyclerView.setAdapter(viewHolder.channelAdapter);
            viewHolder.recyclerView.setNestedScrollingEnabled(false);
        }else
        {
            viewHolder.channelAdapter.setItems(items);
        }
    }
}
