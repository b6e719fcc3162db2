/*
 * Shows one poll message as a chat bubble in a RecyclerView row. bind builds a new PollMessageView
 * for the item's source token and puts its root view into the wrapper. It then styles the bubble
 * as incoming or outgoing, depending on whether ActivityLauncher.isOwnPoll accepts the message. A
 * click goes to the message view first and falls back to handleClick(false) if the view does not
 * consume it. Bubble minimum heights are measured once and kept in static fields that every holder
 * shares.
 */
package app.chat.adapter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.sync2.SyncService;
import app.token.Token;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.chat.holder.BaseMessageHolder;
import app.chat.menu.SessionCache;
import app.chat.poll.PollMessageView;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.library.tree.SourcedItem;
import app.poll.vote.PollStateView;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;

public class ChatItemViewHolder extends SelectableViewHolder implements PollMessageView.PollMessageCallback
{
    public PollMessageView messageView;
    /**
     * Field initialisers run after the super constructor returns, so itemView is already set when
     * resources and the two layouts below are looked up.
     */
    public Resources resources = itemView.getResources();

    public FrameLayout bubbleLayout = itemView.findViewById(R.id.itemBubble);
    public FrameLayout messageWrapper = itemView.findViewById(R.id.itemMessageWrapper);
    
    /**
     * Intrinsic heights of the incoming and outgoing bubble drawables. Null means not yet
     * measured. Each is filled on the first bind of its kind and then reused by every holder.
     */
    public static Integer bubbleOutHeight = null, bubbleInHeight = null;

    public ChatItemViewHolder(ViewGroup parent, SelectableAdapter adapter)
    {
        super(AndroidUtils.inflateLayout(parent, R.layout.chat_list_item_wrapper), adapter);

        // Installs the throttled click listener and a long-click listener on the row.
        boolean isVisible = true;
        onVisibilityChanged(itemView, isVisible);
        // A view keeps one long-click listener, so this replaces the anonymous one that
        // onVisibilityChanged just set; long clicks on the row go to the holder itself.
        itemView.setOnLongClickListener(this);
    }

    /**
     * Static entry point used by the long-click listener with selected true; it forwards the flag
     * to handleClick.
     */
    public static void selectItem(ChatItemViewHolder holder, boolean selected)
    {
        holder.handleClick(selected);
    }

    @Override
    public void onClick(View view)
    {
        // onItemClick returning false means the message view did not consume the click, so the row
        // treats it as a plain, unselected click.
        if (!messageView.onItemClick(view))
        {
            handleClick(false);
        }
    }

    public void bind(final ActionBarActivityBase activity, SourcedItem item)
    {
        // The item's source token is the poll id; it is used both for the database lookup and to
        // build the message view.
        Token pollId = item.getSource();

        SessionCache tokenCache = SessionCache.getInstance();
        PollStateView ps = SyncService.INSTANCE.dbPollCentral.lookup(pollId);

        boolean showUserInfo = false;
        boolean trackScroll = true;
        boolean expanded = false;

        PollMessageView myView = new PollMessageView(activity, pollId, tokenCache, expanded, true, trackScroll, showUserInfo);
        messageView = myView;
        View rootView = myView.rootView;

        // Each bind creates a new PollMessageView, so the old child is removed first. The wrapper
        // then holds exactly one child, the view for the current item.
        messageWrapper.removeAllViews();
        messageWrapper.addView(rootView);

        myView.bind(0L, ps, null);
        // The listener is set between the two bind calls; the holder's callback methods are empty
        // here.
        myView.listener = this;
        myView.bindContent((byte) 0, null, 0L);

        int verticalGapSmall = BaseMessageHolder.pollDatePad;
        int messageWidth = PollMessageView.computeContentWidth();

        ViewGroup.LayoutParams wrapperParams = messageWrapper.getLayoutParams();
        // The wrapper width is fixed to the computed content width, and the bubble wraps it with
        // the padding set below.
        wrapperParams.width = messageWidth;

        FrameLayout.LayoutParams bubbleParams = (FrameLayout.LayoutParams) bubbleLayout.getLayoutParams();

        // Incoming messages: the bubble is aligned to the start, with the small horizontal gap as
        // left padding and the large gap as right padding. The outgoing branch mirrors both.
        if (!ActivityLauncher.isOwnPoll(myView.message))
        {
            bubbleLayout.setBackgroundResource(R.drawable.chat_bubble_in);
            AndroidUtils.setPaddingRect(bubbleLayout, BaseMessageHolder.horizontalGapSmall, verticalGapSmall, BaseMessageHolder.horizontalGapLarge, verticalGapSmall);
            bubbleParams.gravity = Gravity.START;

            // The drawable is measured only once per direction. Setting the minimum height keeps a
            // short message's wrapper at least as tall as the bubble graphic.
            if (bubbleInHeight == null)
            {
                Drawable base_bubble = resources.getDrawable(R.drawable.chat_bubble_in);
                bubbleInHeight = base_bubble.getIntrinsicHeight();
            }

            messageWrapper.setMinimumHeight(bubbleInHeight);
        }
        else
        {
            bubbleLayout.setBackgroundResource(R.drawable.chat_bubble_out);
            AndroidUtils.setPaddingRect(bubbleLayout, BaseMessageHolder.horizontalGapLarge, verticalGapSmall, BaseMessageHolder.horizontalGapSmall, verticalGapSmall);
            bubbleParams.gravity = Gravity.END;

            if (bubbleOutHeight == null)
            {
                Drawable base_bubble = resources.getDrawable(R.drawable.chat_bubble_out);
                bubbleOutHeight = base_bubble.getIntrinsicHeight();
            }

            messageWrapper.setMinimumHeight(bubbleOutHeight);
        }
    }

    @Override
    public void onViewClick(View view) { }

    @Override
    public boolean isEnabled() { return false; }

    @Override
    public void onVisibilityChanged(View view, boolean visible)
    {
        // The throttled listener gets the visibility flag and repeats the onClick logic: the
        // message view first, then handleClick(false).
        ThrottledClickListener listener = new ThrottledClickListener(visible)
        {
            @Override
            public void onClicked(View button)
            {
                if (!messageView.onItemClick(button))
                {
                    handleClick(false);
                }
            }
        };

        view.setOnClickListener(listener);
        // Returning true consumes the long press, so no click is delivered after it.
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                selectItem(ChatItemViewHolder.this, true);
                return true;
            }
        });
    }

    @Override
    public void onUpdate()
    {
    }
}
