/*
 * Renders separator rows in the chat list from one inflated banner layout. bind takes one of two
 * routes. A locked item is cast to SeparatorItem and its label is shown: full width and accent
 * coloured when the label equals the new-messages button string, and as a compact centred pill
 * otherwise. Any other item is cast to ChatMessage, its payload name becomes the text, and the row
 * is hidden when that name is null. The row carries no message, and its click hooks report nothing
 * handled.
 */
package app.chat.holder;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.chat.action.ChatListFragment;
import app.chat.store.ChatMessage;
import app.chat.store.SeparatorItem;
import app.media.ComparablePlayable;
import app.media.PlayableItem;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class BannerHolder extends BaseMessageHolder {
  public TextView bannerText;
  public FrameLayout bannerContainer;

  public BannerHolder(ViewGroup parent, ChatListFragment fragment) {
    super(fragment, AndroidUtils.inflateLayout(parent, R.layout.chat_list_item_banner));
    itemView.setVisibility(View.VISIBLE);
    itemView.setPadding(0, verticalGap, 0, verticalGap);
    bannerText = (TextView)itemView.findViewById(R.id.messageBanner);
    bannerText.setVisibility(View.VISIBLE);
    bannerContainer = (FrameLayout)itemView.findViewById(R.id.bannerContainer);
  }

  @Override public void bind(PlayableItem prev, PlayableItem next, boolean selected) {
    if (next.isLocked()) {
      itemView.setVisibility(View.VISIBLE);
      bannerText.setText(((SeparatorItem)next).label);
      // Each branch sets the text colour, the text background and the container background, so a
      // reused row never keeps the other style.
      FrameLayout.LayoutParams params;
      // The label is compared with the localized resource string, so the new-messages style
      // follows whatever language the resources resolve to.
      if (((SeparatorItem)next).label.equals(getActivity().getResources()
          .getString(R.string.btn_new_messages))) {
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (int)getResources2().getDimension(R.dimen.fab_size_mini));
        params.gravity = Gravity.CENTER;
        bannerText.setTextColor(getActivity().getResources().getColor(R.color.syncapp_accent));
        bannerText.setBackgroundColor(getActivity().getResources()
            .getColor(android.R.color.transparent));
        bannerContainer.setBackgroundResource(R.drawable.chat_bubble_in);
      } else {
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        bannerText.setTextColor(getActivity().getResources().getColor(
            R.color.syncapp_text_inverse_1));
        bannerText.setBackgroundResource(R.drawable.chat_list_banner_bg);
        bannerContainer.setBackgroundColor(getActivity().getResources().getColor(android.R.color
            .transparent));
      }
      bannerText.setGravity(Gravity.CENTER);
      bannerText.setLayoutParams(params);
    } else {
      // regular banners
      String dateString = ((ChatMessage)next).payload.getName();
      // A null name collapses the row with GONE, and the other branch sets VISIBLE again, because
      // holders are reused across items.
      if (dateString == null) {
        itemView.setVisibility(View.GONE);
      } else {
        itemView.setVisibility(View.VISIBLE);
        bannerText.setText(dateString);
      }
    }
  }

  /**
   * No message backs a banner row, so there is nothing here for the selection logic to toggle.
   */
  @Override public ComparablePlayable getMessage() {
    return null;
  }

  @Override public boolean onItemClick(View v) {
    return false;
  }

  @Override public boolean onItemLongClick(View v) {
    return false;
  }
}
