/*
 * Drives a floating message banner from the chat list's scrolling. Scroll deltas are summed, and
 * each time they reach the threshold in either direction the listener checks whether the list's
 * first row is in view. If it is, the banner is hidden; otherwise the banner's text follows the
 * first visible item. When scrolling stops, the banner slides up by its own height and a second
 * hide is posted. Both paths reach the banner through the host fragment's ScrollIndicatorHelper.
 */
package app.chat.action;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.media.PlayableItem;
import app.ui.AndroidUtils;
import app.ui.AppLogger;

public class ChatScrollListener extends RecyclerView.OnScrollListener {
    public final ChatListFragment host;

    /**
     * Converted to pixels once, when the listener is created; the checks in onScrolled run at most
     * once per this much travel.
     */
    public int scrollThreshold = AndroidUtils.dpToPx(8);
    /**
     * Signed running total of dy since the last check, so opposite scrolls cancel: +5 then -5
     * leaves 0 and triggers nothing.
     */
    public int scrolledDistance;

    public ChatScrollListener(ChatListFragment fragment) {
        super();
        this.host = fragment;
    }


    @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        try {
            ScrollIndicatorHelper banner = host.scrollIndicatorHelper;
            // onScrolled reads any state but idle as "still scrolling".
            banner.scrollState = newState;
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                AndroidUtils.isApiSupportedCompat();

                // Slides the banner up by exactly its measured height over 300 ms;
                // BannerHideListener receives the animation's callbacks.
                banner.messageBanner.animate()
                        .translationY(-banner.messageBanner.getMeasuredHeight())
                        .setDuration(300)
                        .setListener(new BannerHideListener(banner));
                // A further hide is scheduled 2 seconds later through the list's own message
                // queue.
                recyclerView.postDelayed(new BannerHideRunnable(banner), 2000);
            }
        }
        catch (Exception exception) {
            // An exception thrown while updating the banner is logged and dropped, so it does not
            // leave the scroll callback.
            AppLogger.logIgnored(exception);
        }
    }

    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Example: if the threshold is 16 px and each frame scrolls 6 px, the total goes 6, 12,
        // 18; the check runs on the third frame and counting restarts from 0.
        scrolledDistance += dy;
        if (Math.abs(scrolledDistance) >= scrollThreshold) {
            scrolledDistance = 0;
            int position = host.layoutManager.findFirstVisibleItemPosition();
            int itemCount = host.chatAdapter.getItemCount();
            boolean isFirstViewHolderVisible = false;
            // Only item 0 is examined. The banner is hidden only when that item is available (the
            // adapter's view type 0), its holder is laid out at position 0, and its view is shown.
            if (itemCount > 0) {
                PlayableItem item = host.chatAdapter.getItem(0);
                if (item.isAvailable()) {
                    RecyclerView.ViewHolder viewHolder = host.recyclerView.findViewHolderForLayoutPosition(0);
                    if (viewHolder != null) {
                        View view = viewHolder.itemView;
                        isFirstViewHolderVisible = view.isShown();
                    }
                }
            }
            if (isFirstViewHolderVisible) {
                host.scrollIndicatorHelper.setBannerVisible(false);
            } else {
                ScrollIndicatorHelper banner = host.scrollIndicatorHelper;
                MessageListAdapter adapter = banner.fragment.chatAdapter;
                // The position is bounds-checked against the adapter count before items.get is
                // called. A negative position, such as from an empty layout, is excluded.
                if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
                    // While the banner is already visible, its text tracks the first visible item,
                    // and the indicator is refreshed even when the text is unchanged.
                    if (banner.messageBanner.getVisibility() == View.VISIBLE) {
                        PlayableItem shown = adapter.items.get(position);
                        if (shown != null && !shown.isAvailable()) {
                            banner.messageBanner.setText(banner.getMessageText(shown));
                        }
                        banner.updateIndicator();
                    } else if (banner.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        // Show the banner while the list is scrolling.
                        PlayableItem shown = adapter.items.get(position);
                        // Only an unavailable item supplies banner text, so an available item at
                        // the first visible position leaves the banner hidden.
                        if (shown != null && !shown.isAvailable()) {
                            banner.messageBanner.setText(banner.getMessageText(shown));
                            banner.messageBanner.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // Called only on frames that cross the threshold, and it receives that frame's dx and
            // dy rather than the accumulated total.
            host.messageAdapterBinder.onScrolled(recyclerView, dx, dy);
        }
    }
}
