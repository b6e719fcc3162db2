/*
 * Shows a ContactRowHolder inside a chat bubble 75 percent of the screen wide. The row is filled
 * from the message's PhotoMessage content, its media-type flag and the status view.
 */
package app.chat.holder;

import app.chat.store.ChatMessage;
import android.view.View;
import android.view.ViewGroup;

import app.chat.action.ChatListFragment;
import app.chat.item.ContactRowHolder;
import app.chat.store.PhotoMessage;
import app.ui.AndroidUtils;

public class PollHolder extends BaseChatItemHolder {
  public ContactRowHolder pollView;

  public PollHolder(ViewGroup parent, ChatListFragment fragment) {
    super(parent, fragment);
    int w_85 = AndroidUtils.getScreenWidth();
    // On a 1080 px screen the wrapper becomes 1080 * 75 / 100 = 810 px; the integer division
    // truncates any fraction.
    messageWrapper.getLayoutParams().width = w_85 * 75 / 100;
    onVisibilityChanged(pollView.titleText, false);
    onVisibilityChanged(pollView.channelTitleText, false);
    onVisibilityChanged(pollView.detailsText, false);
    // Only the add-contact layout uses the special click mode; the three texts use the normal one.
    onVisibilityChanged(pollView.addContactLayout, true);
    messageWrapper.setPadding(internalPad, internalPad, internalPad, internalPad);
  }

  @Override public boolean handleExtraClick(final View view) {
    // The row's own result is ignored, and the click is always reported as handled.
    pollView.onItemClick(view);
    return true;
  }

  @Override public View createContentView() {
    pollView = new ContactRowHolder(getActivity());
    return pollView.view;
  }

  @Override public void bindContent() {
    pollView.bind(dateView, (PhotoMessage)getContent(), ((ChatMessage) message).isMediaType());
  }
}
