/*
 * Binds search suggestion rows from a cursor to channel cards. Each row's chat id, taken from
 * cursor column 1, is matched against the items ChannelBrowser currently holds. A match fills the
 * card; a miss hides the card and shows an empty view stretched to screen height. Names and
 * descriptions go through setHighlightedText, which bolds and colors the first case-insensitive
 * occurrence of the SearchView's query. The card's button opens the chat or queues a preview sync,
 * choosing the action by its own displayed label.
 */
package app.browser.channels;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.sync2.SyncService;
import app.token.Token;
import app.token.TypedToken;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.ColorPalette;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.util.Locale;

public class SearchResultAdapter extends SimpleCursorAdapter
{
    public ActionBarActivityBase activity;
    /**
     * Layout inflated for each row by newView; it is the same id that is passed to the superclass.
     */
    public int layoutId;
    /**
     * Source of the query to highlight. When it is null, text is shown without highlighting.
     */
    public SearchView searchView;

    public SearchResultAdapter(ActionBarActivityBase activity, SearchView searchView, int layoutId, Cursor c, String from[], int to[])
    {
        super(activity, layoutId, c, from, to);
        this.activity= activity;
        this.layoutId= layoutId;
        this.searchView= searchView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // Inflated against the parent but not attached, so the row gets the parent's layout params
        // and the list adds the row itself.
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Column 1 holds the chat id as text, which is compared below with each item's TypedToken
        // text.
        String chatId= cursor.getString(1);

        ChannelItem item= null;

        // Find the loaded channel whose chat id matches this suggestion row
        for(ChannelItem i: ChannelBrowser.getInstance().currentItems)
        {
            // The cast requires each loaded item's chatId to be a TypedToken. The first match
            // wins, and item stays null when nothing matches.
            if(((TypedToken) i.chatId).text.equals(chatId))
            {
                item= i;
                break;
            }
        }

        // The card is made visible and the empty view hidden first, because a recycled row may
        // have been left in the no-match state.
        CardView cardview= view.findViewById(R.id.card_container);
        cardview.setVisibility(View.VISIBLE);
        LinearLayout emptyView= view.findViewById(R.id.emptyView_selector);
        emptyView.setVisibility(View.GONE);

        if(item!=null)
        {
            ImageView imageView= view.findViewById(R.id.channelImage);
            EmojiTextView titleView= view.findViewById(R.id.channelTitle);
            EmojiTextView descriptionView= view.findViewById(R.id.channelDescription);
            EmojiTextView followersView= view.findViewById(R.id.channelFollowers);
            EmojiTextView followButton= view.findViewById(R.id.followChannel);

            final File file= SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(item.chatId, item.topic, true);
            RequestBuilder<Drawable> drawable= ImageLoader.loadDrawableFromActivity(activity, file);
            RequestOptions placeholderDrawable= RequestOptions.circleCropTransform().placeholder(BitmapLoader.createLetterDrawable(item.name, SyncService.getResources().getColor(R.color.syncapp_text_inverse_1), ColorPalette.colorFor(item.chatId)));
            drawable.apply(placeholderDrawable);
            drawable.into(imageView);
            setHighlightedText(item.name, titleView);

            if(item.avatarUrl!=null && !item.avatarUrl.isEmpty())
            {
                setHighlightedText(item.avatarUrl, descriptionView);
                descriptionView.setVisibility(View.VISIBLE);

            }else
            {
                descriptionView.setVisibility(View.GONE);
            }

            long followers= item.followers;
            if(followers>0)
            {
                followersView.setText(app.ui.AndroidUtils.formatStringWithNumber(R.string.arg_followers_lwr, followers));
                followersView.setVisibility(View.VISIBLE);
            }else
            {
                followersView.setVisibility(View.GONE);
            }

            followButton.setVisibility(View.VISIBLE);

            followButton.setTag(item.chatId);
            // The label also encodes the action: Open for accessible channels, Preview otherwise.
            // The click handler compares against the same localized string.
            followButton.setText(item.isAccessible()?activity.getResources().getString(R.string.str_open): activity.getResources().getString(R.string.str_preview));


            followButton.setOnClickListener(new ThrottledClickListener()
            {
                @Override
                public void onClicked(View v)
                {
                    // The chat id comes from the tag set at bind time, so the listener holds no
                    // reference to the bound item.
                    Token chatId= (Token) v.getTag();

                    if (((EmojiTextView) v).getText().equals(activity.getResources().getString(R.string.str_open)))
                    {
                        ActivityLauncher.openChat(activity, chatId, false, false);
                    } else
                    {
                        // A channel that is not yet accessible is previewed by queueing a poll
                        // sync tied to this activity's id.
                        ActivityLauncher.queuePollSync(activity.getActivityId(), chatId, true);
                    }
                }
            });
        }else
        {
            cardview.setVisibility(View.GONE);
            // The empty view is sized to the full screen height so that the no-match state fills
            // the list.
            LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) emptyView.getLayoutParams();
            params.height= AndroidUtils.getScreenHeight();
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // Shows the text, marking the part that matches the current search query
    public final void setHighlightedText(String c, EmojiTextView textView)
    {
        // Highlighting applies only when a SearchView exists and its query is non-empty; otherwise
        // the converted text is shown plain.
        if(searchView!=null && !searchView.getQuery().toString().isEmpty())
        {
            SpannableStringBuilder sp = null;

            if(c!=null && !c.isEmpty())
            {
                sp= ActivityLauncher.toSpannable(c,true);
                sp.toString();
            }

            // Case-insensitive match using Locale.US so lowercasing does not vary with the device
            // locale; a null or empty c leaves sp null here and counts as no match.
            int index= sp==null ? -1 : sp.toString().toLowerCase(Locale.US).indexOf(searchView.getQuery().toString().toLowerCase(Locale.US));
            // The span covers the raw query length. For example, the query "new" is found at index
            // 4 in "The News", so characters 4 to 7 ("New") are highlighted.
            int textLength= searchView.getQuery().toString().length();

            if (index != -1)
            {
                SpannableStringBuilder content=null;

                if(c!=null && !c.isEmpty())
                {
                    content= ActivityLauncher.toSpannable(c, true);
                    content.toString();
                }

                // content cannot be null here, because a match needs a non-empty c. It comes from
                // the same conversion that was searched, so the indices line up.
                Spannable spannable = new SpannableString(content);
                // A single empty state set makes this color apply in every view state.
                ColorStateList csl= new ColorStateList(new int[][] {new int[0]}, new int[] {SyncService.getResources().getColor(R.color.color_primary)});

                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, csl, null);

                spannable.setSpan(highlightSpan, index, index+textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannable);
            } else
            {
                SpannableStringBuilder content= null;

                if(c!=null && !c.isEmpty())
                {
                    content= ActivityLauncher.toSpannable(c, true);
                    content.toString();
                }

                // When c is null or empty, content stays null and the view is cleared.
                textView.setText(content);
            }
        }else
        {
            SpannableStringBuilder sp = null;

            if(c!=null && !c.isEmpty())
            {
                sp= ActivityLauncher.toSpannable(c,true);
                sp.toString();
            }
            textView.setText(sp);
        }
    }
}
