/*
 * Holds the views of one channel entry and the activity that click handling reports through. The
 * caller picks the layout id, so the same holder serves any layout that uses these view ids;
 * findViewById leaves null for views the layout lacks.
 */
package app.browser.channels;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.contact.activity.ActionBarActivityBase;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

/**
 * List row for one channel: photo, name, description, follower count and a follow button.
 */
public class ChannelViewHolder extends RecyclerView.ViewHolder {
    public final ActionBarActivityBase browser;
    public ImageView avatar;
    public EmojiTextView title;
    public EmojiTextView description;
    public EmojiTextView followersView;
    public EmojiTextView followButton;

    public ChannelViewHolder(ActionBarActivityBase browser, ViewGroup parent, int layoutId) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's size params apply.
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        // FollowClickListener reads the activity id through this field.
        this.browser = browser;
        avatar = itemView.findViewById(R.id.channelImage);
        title = itemView.findViewById(R.id.channelTitle);
        description = itemView.findViewById(R.id.channelDescription);
        followersView = itemView.findViewById(R.id.channelFollowers);
        followButton = itemView.findViewById(R.id.followChannel);
    }
}
