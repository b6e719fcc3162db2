/*
 * Expands a section when its "more" button is clicked. A new row adapter over the same channel
 * list replaces the card adapter, and the layout turns vertical.
 */
package app.browser.channels;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;

/**
 * Shows every channel of a section in place of the first few: the section's list turns into a
 * vertical list of rows.
 */
public class MoreChannelClickListener implements View.OnClickListener {
    public final SectionViewHolder holder;
    public final int position;

    public MoreChannelClickListener(SectionViewHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ChannelListAdapter adapter = holder.channelAdapter;
        // A section without an adapter has nothing to expand.
        if (adapter == null) {
            return;
        }
        ActionBarActivityBase activity = adapter.activity;
        ChannelListAdapter rows = new ChannelListAdapter(activity, adapter.items, true);
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(holder.context, RecyclerView.VERTICAL, false));
        holder.recyclerView.setAdapter(rows);
        // Stored on the holder so that later code works with the row adapter, not the replaced
        // one.
        holder.channelAdapter = rows;
        // The button hides itself, since the list now shows every channel.
        v.setVisibility(View.GONE);
    }
}
