/*
 * Holds the image view and title view of the compact channel card, plus the parent's context,
 * which ChannelListAdapter passes to the image loader.
 */
package app.browser.channels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class ChannelViewHolder2 extends RecyclerView.ViewHolder
{
    public ImageView imageView;
    public EmojiTextView titleView;
    public Context context;

    /**
     * layId selects the inflated layout, which must contain views with the ids channelImage and
     * channelTitle.
     */
    public ChannelViewHolder2(ViewGroup v, int layId)
    {
        super(LayoutInflater.from(v.getContext()).inflate(layId, null));
        context= v.getContext();
        imageView= itemView.findViewById(R.id.channelImage);
        titleView= itemView.findViewById(R.id.channelTitle);
    }
}
