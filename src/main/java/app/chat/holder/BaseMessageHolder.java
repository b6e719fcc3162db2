/*
 * Base view holder for chat list rows: it keeps the owning fragment, exposes its activity and
 * resources, and declares the bind and click hooks that subclasses fill in. onVisibilityChanged
 * wires a view into the shared selection flow. A tap toggles the message in the activity's draft
 * store while any selection exists and otherwise falls through to onItemClick; a long press always
 * toggles unless it is blocked. bindBubble sizes and shows a reply bubble from the message's
 * thumbnail tag. The static spacing values are read once, when the class loads, through
 * SyncService.dimenPx.
 */
package app.chat.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.chat.action.ChatListFragment;
import app.chat.item.ReplyItem;
import app.chat.menu.PendingMessages;
import app.chat.store.ChatMessage;
import app.contact.activity.BaseMenuHandler;
import app.contact.activity.ThrottledClickListener;
import app.media.ComparablePlayable;
import app.media.MediaTag;
import app.media.PlayableItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;

import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;

public abstract class BaseMessageHolder extends RecyclerView.ViewHolder {
  public static final int horizontalGapLarge = SyncService.dimenPx(R.dimen.chat_list_h_gap_large);
  public static final int horizontalGapSmall = SyncService.dimenPx(R.dimen.chat_list_h_gap_small);
  public static final int verticalGap = SyncService.dimenPx(R.dimen.chat_list_v_gap);
  public static final int verticalGapCluster = SyncService.dimenPx(R.dimen.chat_list_v_gap_cluster);
  public static final int internalPad = SyncService.dimenPx(R.dimen.chat_internal_pad);
  public static final int textPad = SyncService.dimenPx(R.dimen.chat_text_pad);
  public static final int footerGap = SyncService.dimenPx(R.dimen.chat_footer_gap);
  public static final int pollDatePad = SyncService.dimenPx(R.dimen.chat_poll_date_pad);

  static {
    SyncService.dimenPx(R.dimen.chat_poll_footer_gap);
  }

  /**
   * Set by bindBubble each time a thumbnail is present; when there is none, it keeps whatever
   * value it had before.
   */
  public ReplyItem contentView;
  /**
   * The fragment that supplies the chat id, the adapter, the read-only state and the handlingClick
   * flag to every click handler.
   */
  public ChatListFragment adapter4;

  public BaseMessageHolder(ChatListFragment fragment, View view) {
    super(view);
    adapter4 = fragment;
  }

  /**
   * Installs both a tap and a long-press listener on view; handleSpecial is forwarded unchanged to
   * the ThrottledClickListener constructor.
   */
  public final void onVisibilityChanged(View view, final boolean handleSpecial) {
    view.setOnClickListener(new ThrottledClickListener(handleSpecial) {
      @Override public void onClicked(View view) {
        // Rows without a message skip the selection logic entirely and go straight to onItemClick.
        if (getMessage() != null) {
          BaseMenuHandler handler = getActivity().getMenuHandler();
          RecyclerView.Adapter adapter = adapter4.chatAdapter;
          // unregisterReceiver runs before the read-only and menu checks, so it happens on every
          // tap of a message row, even one that is then ignored.
          adapter4.unregisterReceiver();
          // While the chat is read-only or the menu handler is tracking, the tap is swallowed and
          // onItemClick is not reached.
          if (adapter4.isReadOnlyMode() || (handler != null && handler.tracked)) {
            return;
          }
          // handlingClick is set here and is cleared in this method only on the toggle path below.
          adapter4.handlingClick = true;
          PendingMessages items = getActivity().getDraftStore();
          int drafts = items.count(adapter4.chatId);
          // With drafts = 0 the tap opens the item through onItemClick. With drafts of 1 or more
          // it adds or removes this message's rowId, then refreshes the list and the action bar
          // instead.
          if (drafts > 0) {
            // if any selection, do toggle
            items.toggleMessage(adapter4.chatId, ((ChatMessage)getMessage()).rowId);
            adapter.notifyDataSetChanged();
            adapter4.refreshActionBar();
            adapter4.handlingClick = false;
            return;
          }
        }
        onItemClick(view);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View view) {
        if (getMessage() != null) {
          BaseMenuHandler handler = getActivity().getMenuHandler();
          RecyclerView.Adapter adapter = adapter4.chatAdapter;
          // Long press is also refused in archived chats; true is still returned, so the event is
          // consumed either way.
          if (adapter4.isReadOnlyMode() || (handler != null && handler.tracked) ||
              SyncCentral.isArchived(adapter4.chatId)) {
            return true;
          }
          PendingMessages items = getActivity().getDraftStore();
          // When this toggle adds the message, the draft count becomes nonzero, so later taps
          // toggle selection instead of opening items.
          items.toggleMessage(adapter4.chatId, ((ChatMessage)getMessage()).rowId);
          adapter.notifyDataSetChanged();
          adapter4.refreshActionBar();
          onItemLongClick(view);
        }
        return true; // will always consume selection events
      }
    });
  }

  public ChatActivity getActivity() {
    return adapter4.getChatActivity();
  }

  public Resources getResources2() {
    return getActivity().getResources();
  }

  public abstract void bind(PlayableItem prev, PlayableItem next, boolean selected);

  public abstract boolean onItemClick(View v);

  public abstract boolean onItemLongClick(View v);

  public abstract ComparablePlayable getMessage();

  public void onRecycled() {}

  /**
   * Precondition: getMessage() returns a non-null ChatMessage, since its thumbnail and group are
   * read through a cast.
   */
  public void bindBubble(View bubble, View content) {
    final MediaTag thumbnail = ((ChatMessage)getMessage()).thumbnail;
    if (thumbnail != null) {
      // Minimum width and width are reset first, so a reused bubble does not keep sizes from its
      // previous message.
      bubble.setMinimumWidth(0);
      bubble.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
      // For groups 36, 35, 34, 42, 38 and 40 the bubble gets a fixed width: the content's layout
      // width minus four internal paddings. For example, 600 px content with 8 px padding gives
      // 600 - 32 = 568 px.
      int width = 0;
      // adjust internal components measurements depending on reply type
      if (((ChatMessage)getMessage()).group == 36 ||
          ((ChatMessage)getMessage()).group == 35 ||
          ((ChatMessage)getMessage()).group == 34 ||
          ((ChatMessage)getMessage()).group == 42 ||
          ((ChatMessage)getMessage()).group == 38 ||
          ((ChatMessage)getMessage()).group == 40) {
        width = content.getLayoutParams().width - internalPad * 4;
        bubble.getLayoutParams().width = width;
      } else {
        // Other groups measure the content to get its width. Group 39 fixes the bubble at exactly
        // that width, while the rest only use it as a minimum, so the bubble can still grow.
        content.measure(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        width = content.getMeasuredWidth();
        if (((ChatMessage)getMessage()).group == 39) {
          bubble.getLayoutParams().width = width;
        } else {
          bubble.setMinimumWidth(width);
        }
      }
      // The cast assumes the bubble's parent is a LinearLayout; equal margins are then applied on
      // all four sides.
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bubble.getLayoutParams();
      params.setMargins(verticalGap, verticalGap, verticalGap, verticalGap);
      bubble.setVisibility(View.VISIBLE);
      // A new ReplyItem is built on every bind that has a thumbnail. The bubble then gets the same
      // click handling as the message, so taps on it select the message or open it.
      contentView = new ReplyItem(getActivity(), bubble, false);
      contentView.bind(thumbnail);
      onVisibilityChanged(bubble, false);
    } else {
      // Without a thumbnail the bubble is removed from layout.
      bubble.setVisibility(View.GONE);
    }
  }
}
