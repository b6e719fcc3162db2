/*
 * Holds the views of one section row, along with the nested channel adapter that SectionAdapter
 * attaches, which stays with the holder across rebinds.
 */
package app.browser.channels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.List;

public class SectionViewHolder extends RecyclerView.ViewHolder
{
    public EmojiTextView titleView;
    public EmojiTextView moreButton;
    public RecyclerView recyclerView;
    public ChannelListAdapter channelAdapter;
    public Context context;

    public SectionViewHolder(ViewGroup parent)
    {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.browser_channels_list_item, null));
        context= parent.getContext();
        recyclerView= itemView.findViewById(R.id.recyclerView);
        moreButton= itemView.findViewById(R.id.moreChannel);
        titleView= itemView.findViewById(R.id.itemTitle);

        // The title color is set once at creation, because bindTitle changes only the text.
        titleView.setTextColor(context.getResources().getColor(R.color.syncapp_text_5));
    }

    /**
     * Reads the title at position from the list passed in, so that list must contain the position.
     */
    public void bindTitle(List<Section> items, int position)
    {
        String title = items.get(position).title;

        titleView.setText(title);
    }
}
