/*
 * Manages the jump-to-latest indicator, its unseen-count badge and the message banner over the
 * fragment's list. updateIndicator slides the indicator in while the last visible row is outside
 * the final three, slides it out otherwise, and mirrors the adapter's unseenCount in the badge.
 * Tapping the indicator or the badge smooth-scrolls to the last item, hides the banner and slides
 * the indicator out, which resets unseenCount. Slides run along X toward the end edge, negated for
 * right-to-left layouts.
 */
package app.chat.action;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contact.activity.ThrottledClickListener;
import app.media.PlayableItem;
import app.chat.store.ChatMessage;
import app.chat.store.SeparatorItem;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class ScrollIndicatorHelper {
    public ChatListFragment fragment;
    public final View scrollIndicator;
    public final TextView scrollIndicatorText;
    public final TextView messageBanner;
    public int scrollState = 0;

    public ScrollIndicatorHelper(ChatListFragment fragment, View inflatedView) {
        this.fragment = fragment;
        this.messageBanner = (TextView) inflatedView.findViewById(R.id.messageBanner);
        this.scrollIndicator = inflatedView.findViewById(R.id.scroll_indicator);
        this.scrollIndicatorText = (TextView) inflatedView.findViewById(R.id.scroll_indicator_text);
        // The banner gets a top margin of chat_list_v_gap; the cast assumes the parent gives it
        // margin params.
        int vgap = (int) fragment.getResources().getDimension(R.dimen.chat_list_v_gap);
        ViewGroup.LayoutParams clp = this.messageBanner.getLayoutParams();
        ((ViewGroup.MarginLayoutParams) clp).setMargins(0, vgap, 0, 0);
        this.scrollIndicator.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View v) {
                ScrollIndicatorHelper.this.scrollToLatest(fragment);
            }
        });
        this.scrollIndicatorText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClicked(View v) {
                ScrollIndicatorHelper.this.scrollToLatest(fragment);
            }
        });
    }

    public final void scrollToLatest(ChatListFragment fragment2) {
        RecyclerView recyclerView = fragment2.recyclerView;
        // Does nothing until the fragment's list exists; then it scrolls to the last adapter
        // position and hides the banner, which also updates the indicator, before sliding out.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
            setBannerVisible(false);
            slideOutIndicator();
        }
    }

    public final void slideOutIndicator() {
        float value = this.scrollIndicator.getTranslationX();
        // Starts only from a fully shown indicator (translation 0), so repeated calls during or
        // after a slide do nothing; the count is cleared as the slide starts, not when it ends.
        if (value == 0.0f) {
            int hideValue = AndroidUtils.isRtlLayout() ? this.scrollIndicator.getWidth() * -1 : this.scrollIndicator.getWidth();
            AndroidUtils.animateProperty(this.scrollIndicator, "translationX", value, (float) hideValue, new Runnable() {
                @Override
                public void run() {
                    ScrollIndicatorHelper.this.scrollIndicator.setVisibility(View.GONE);
                    ScrollIndicatorHelper.this.scrollIndicatorText.setVisibility(View.GONE);
                }
            });
            this.fragment.chatAdapter.unseenCount = 0;
        }
    }

    public void setBannerVisible(boolean update) {
        // Always refreshes the indicator first; false also hides the banner, and true leaves it as
        // it is.
        updateIndicator();
        if (!update) {
            this.messageBanner.setVisibility(View.GONE);
        }
    }

    public void updateIndicator() {
        int pos = this.fragment.layoutManager.findLastVisibleItemPosition();
        // Example with 20 items: a last visible position of 17 to 19, or -1 when none is visible,
        // hides it, and 16 or less shows it if it is not already visible. Showing starts
        // off-screen by the measured width and animates to 0; measuring first gives a width even
        // when the view has not been laid out.
        if (pos <= -1 || pos >= this.fragment.chatAdapter.getItemCount() - 3) {
            slideOutIndicator();
        } else if (this.scrollIndicator.getVisibility() != View.VISIBLE) {
            this.scrollIndicator.measure(0, 0);
            int width = AndroidUtils.isRtlLayout() ? this.scrollIndicator.getMeasuredWidth() * -1 : this.scrollIndicator.getMeasuredWidth();
            this.scrollIndicator.setTranslationX((float) width);
            this.scrollIndicator.setVisibility(View.VISIBLE);
            AndroidUtils.animateProperty(this.scrollIndicator, "translationX", (float) width, 0.0f, (Runnable) null);
        }
        int cnt = this.fragment.chatAdapter.unseenCount;
        // A positive count shows the badge with that number; zero or less hides and clears it.
        if (cnt > 0) {
            this.scrollIndicatorText.setVisibility(View.VISIBLE);
            this.scrollIndicatorText.setText(String.valueOf(cnt));
            return;
        }
        this.scrollIndicatorText.setVisibility(View.GONE);
        this.scrollIndicatorText.setText((CharSequence) null);
    }

    public final String getMessageText(PlayableItem itm) {
        // Locked items are read as a SeparatorItem's label, others as a ChatMessage's formatted
        // time.
        return itm.isLocked() ? ((SeparatorItem) itm).label : ((ChatMessage) itm).formatTime();
    }
}
