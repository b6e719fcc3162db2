/*
 * Binds channel items into a RecyclerView in one of two layouts: a compact card (view type 0) or a
 * list row with description, follower count and follow button (view type 1). getItemViewType picks
 * the type, onCreateViewHolder builds the matching holder, and onBindViewHolder casts to that
 * holder and fills it. Avatars load from the sync attachment cache through Glide, with a letter
 * drawable shown until the image arrives. A tap on a row starts a create flow, shows a popup or
 * opens an accessible chat, depending on the selectable flag and the item.
 */
package app.browser.channels;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.StringUtils;
import app.contact.activity.ActionBarActivityBase;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.sync.model.FormattedText;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.ColorPalette;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.lorvalix.R;

import java.io.File;
import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    public ActionBarActivityBase activity;
    /**
     * Every bind and every click reads this list directly. setItems replaces the reference, so
     * changes made elsewhere to the same list show only after a notify.
     */
    public List<ChannelItem> items;
    /**
     * When true, every row uses the list layout, and a tap opens the chat instead of showing the
     * popup.
     */
    public boolean selectable;

    public ChannelListAdapter(ActionBarActivityBase activity, List<ChannelItem> items, boolean selectable)
    {
        this.items= items;
        this.selectable= selectable;
        this.activity= activity;
    }

    /**
     * Swaps the list and redraws every row; SectionAdapter calls this when a recycled section row
     * is bound to another section.
     */
    public void setItems(List<ChannelItem> items)
    {
        this.items= items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so the adapter can be attached before data arrives.
        return items!=null?items.size():0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Only view types 0 and 1 are handled; any other itemType reaches the exception below.
        switch (viewType)
        {
            case 0:
                return new ChannelViewHolder2(parent, R.layout.browser_channels_single_card);
            case 1:
                return new ChannelViewHolder(activity, parent, R.layout.browser_channels_single_card_listtype);
        }
        throw new IllegalArgumentException(StringUtils.format("ViewType = ", viewType));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        final ChannelItem item= items.get(position);
        if(getItemViewType(position)==0)
        {
            ChannelViewHolder2 viewHolder2= (ChannelViewHolder2) holder;

            viewHolder2.titleView.setText(item.name);
            // Background and scale type are reset first because a recycled holder may still carry
            // the create-item styling set below.
            viewHolder2.imageView.setBackgroundColor(0);
            viewHolder2.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageView avatar= viewHolder2.imageView;
            File avatarFile= SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(item.chatId, item.topic, true);
            Drawable placeholder;

            // Pseudo-items for creating a channel or a group are recognised by a name equal to the
            // localized label together with a null chatId. They get a centered icon on the primary
            // color, while real channels get a letter drawable colored from chatId.
            if(item.name.equals(SyncService.getResources().getString(R.string.str_create_channel)) && item.chatId==null)
            {
                placeholder= SyncService.getResources().getDrawable(R.drawable.ic_fab_create_channel);
                avatar.setBackgroundColor(SyncService.getResources().getColor(R.color.color_primary));
                avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }else  if(item.name.equals(SyncService.getResources().getString(R.string.str_create_group)) && item.chatId==null)
            {
                placeholder= SyncService.getResources().getDrawable(R.drawable.ic_add_group);
                placeholder= ActivityLauncher.tintDrawable(placeholder, R.color.bkg_primary, avatar.getContext());
                avatar.setBackgroundColor(SyncService.getResources().getColor(R.color.color_primary));
                avatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }else
            {
                placeholder= BitmapLoader.createLetterDrawable(item.name, SyncService.getResources().getColor(R.color.syncapp_text_inverse_1), ColorPalette.colorFor(item.chatId));
            }

            RequestBuilder<Drawable> drawable= ImageLoader.loadDrawable(viewHolder2.context, avatarFile);
            // The placeholder stays until the cached thumbnail loads, and dontAnimate swaps it in
            // without a transition.
            RequestOptions placeholderDrawable= new RequestOptions().placeholder(placeholder).dontAnimate();
            drawable.apply(placeholderDrawable);
            drawable.into(avatar);
        }else
        {
            ChannelViewHolder viewHolder= (ChannelViewHolder) holder;

            // Rows without a chat id are still bound but collapsed. Visibility is set in both
            // branches because holders are reused.
            if(item.chatId==null)
            {
                viewHolder.itemView.setVisibility(View.GONE);
            }else
            {
                viewHolder.itemView.setVisibility(View.VISIBLE);
            }

            viewHolder.title.setText(item.name);

            if(item.avatarUrl!=null && !item.avatarUrl.isEmpty())
            {
                viewHolder.description.setText(new FormattedText(item.avatarUrl));
                viewHolder.description.setVisibility(View.VISIBLE);

            }else
            {
                viewHolder.description.setVisibility(View.GONE);
            }

            long followers= item.followers;
            if(followers>0)
            {
                viewHolder.followersView.setText(app.ui.AndroidUtils.formatStringWithNumber(R.string.arg_followers_lwr, followers));
                viewHolder.followersView.setVisibility(View.VISIBLE);
            }else
            {
                viewHolder.followersView.setVisibility(View.GONE);
            }


            // Accessible channels keep the button's space but hide and disable it. Otherwise the
            // button is shown, enabled and tagged with the chat id.
            if(item.isAccessible())
            {
                viewHolder.followButton.setVisibility(View.INVISIBLE);
                viewHolder.followButton.setEnabled(!item.isAccessible());
            }else
            {
                viewHolder.followButton.setVisibility(View.VISIBLE);
                viewHolder.followButton.setTag(item.chatId);
                viewHolder.followButton.setEnabled(!item.isAccessible());
            }

            ImageView avatar= viewHolder.avatar;
            File avatarFile= SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(item.chatId, item.topic, true);
            RequestBuilder<Drawable> drawable= ImageLoader.loadDrawableFromActivity(viewHolder.browser, avatarFile);
            // Unlike the card, this avatar is cropped to a circle.
            RequestOptions placeholderDrawable= RequestOptions.circleCropTransform().placeholder(BitmapLoader.createLetterDrawable(item.name, SyncService.getResources().getColor(R.color.syncapp_text_inverse_1), ColorPalette.colorFor(item.chatId)));
            drawable.apply(placeholderDrawable);
            drawable.into(avatar);

            viewHolder.followButton.setOnClickListener(new FollowClickListener(viewHolder));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, so the lookup
                // follows later moves. NO_POSITION means the holder no longer maps to a row, and
                // the tap is ignored.
                if(holder.getAdapterPosition()==RecyclerView.NO_POSITION) return;
                if(!selectable)
                {
                    // The same label-plus-null-chatId test as in the card branch, resolved here
                    // through the activity's resources.
                    if (items.get(holder.getAdapterPosition()).name.equals(activity.getResources().getString(R.string.str_create_channel)) && items.get(holder.getAdapterPosition()).chatId==null)
                    {
                        ActivityLauncher.openChannelCreator(activity);
                    }else if (items.get(holder.getAdapterPosition()).name.equals(activity.getResources().getString(R.string.str_create_group)) && items.get(holder.getAdapterPosition()).chatId==null)
                    {
                        ActivityLauncher.startSingleSelector(activity, new Token[]{ActivityLauncher.getSingleUserId()}, false, true);
                    } else
                    {
                        ChannelBrowser.getInstance().showPopup(items.get(holder.getAdapterPosition()), v, activity);
                    }
                }else
                {
                    // In selectable mode only accessible channels open; a tap on any other row
                    // does nothing.
                    if (items.get(holder.getAdapterPosition()).isAccessible())
                    {
                        ActivityLauncher.openChat(activity, items.get(holder.getAdapterPosition()).chatId, false, false);
                    }
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position)
    {
        // For example, with selectable false, an item whose itemType is 0 gets the card; with
        // selectable true, every item gets type 1.
        return selectable?1:items.get(position).itemType;
    }
}
