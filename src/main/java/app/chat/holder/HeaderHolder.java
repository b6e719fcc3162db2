/*
 * Shows a header row whose text is the label of a SeparatorItem. Tapping the row hides the
 * fragment's banner and closes the chat through CursorCentral. The row has no message, so its item
 * click hooks return false.
 */
package app.chat.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.action.ChatListFragment;
import app.chat.cursor.CursorCentral;
import app.chat.store.SeparatorItem;
import app.contact.activity.ThrottledClickListener;
import app.media.PlayableItem;
import app.media.ComparablePlayable;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class HeaderHolder extends BaseMessageHolder {
  public TextView headerText;

  public HeaderHolder(ViewGroup parent, ChatListFragment fragment) {
    super(fragment, AndroidUtils.inflateLayout(parent, R.layout.chat_list_item_header));
    itemView.setVisibility(View.VISIBLE);
    headerText = (TextView)itemView.findViewById(R.id.messageHeader);
    headerText.setVisibility(View.VISIBLE);
    // The click listener is set once, in the constructor, because it uses only the fragment and
    // never the bound item.
    itemView.setOnClickListener(new ThrottledClickListener() {
      @Override public void onClicked(View view) {
        adapter4.getBannerHelper().setBannerVisible(false);
        CursorCentral.closeChat(adapter4.chatId);
      }
    });
  }

  @Override public void bind(PlayableItem prev, PlayableItem next, boolean selected) {
    // bind assumes next is a SeparatorItem; any other item type would fail the cast.
    headerText.setText(((SeparatorItem)next).label);
  }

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
