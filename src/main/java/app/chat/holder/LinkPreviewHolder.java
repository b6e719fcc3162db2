/*
 * Shows a message with a link preview card above its formatted text. createContentView inflates a
 * dedicated layout that holds the preview row and the text view. bindContent fills the card from
 * the LinkPreviewMessage payload and fills the text from the payload's meta. A tap on the card
 * first hands the preview row the strings the chat adapter collects from this message, then lets
 * the row handle the tap.
 */
package app.chat.holder;

import app.chat.store.ChatMessage;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.chat.action.ChatListFragment;
import app.chat.item.LinkPreviewRowHolder;
import app.chat.poll.PollMessageView;
import app.chat.store.LinkPreviewMessage;
import app.sync.model.FormattedText;
import app.ui.AndroidUtils;
import app.util.Utils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.List;

public class LinkPreviewHolder extends BaseChatItemHolder {
  public LinkPreviewRowHolder linkPreviewView;
  public EmojiTextView contentText;

  public LinkPreviewHolder(ViewGroup parent, ChatListFragment fragment) {
    super(parent, fragment);
    onVisibilityChanged(linkPreviewView.view, false);
    messageWrapper.setPadding(internalPad, internalPad, internalPad, internalPad);
  }

  @Override public boolean handleExtraClick(View view) {
    // The list is gathered at click time, so it always matches the message bound at that moment.
    List<String> videoIds = adapter4.chatAdapter.collectStringsFrom(message);
    linkPreviewView.videoIds = videoIds;
    return linkPreviewView.onItemClick(view);
  }

  /**
   * The layout is inflated without a parent, so the root layout params from XML are not applied to
   * the returned view.
   */
  @Override public View createContentView() {
    // replace regular inflation with specific content view
    View view = LayoutInflater.from(getActivity())
        .inflate(R.layout.chat_list_item_link_preview, null);
    linkPreviewView = new LinkPreviewRowHolder(getActivity(), view.findViewById(R.id.linkPreview),
        false);
    contentText = (EmojiTextView)view.findViewById(R.id.content);
    onVisibilityChanged(contentText, false);
    return view;
  }

  @Override public void bindContent() {
    int contentWidth = PollMessageView.computeContentWidth();
    // The card width is reset on every bind to the computed content width.
    linkPreviewView.view.setLayoutParams(new LinearLayout.LayoutParams(
        contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinkPreviewMessage preview = (LinkPreviewMessage) ((ChatMessage) message).payload;
    String origin = preview.text;
    linkPreviewView.bindPreview(preview.title, preview.subtitle, preview.url, origin);
    // hide duplicate URL
    FormattedText qmeta = ((ChatMessage) message).payload.getMeta();
    String origin2 = AndroidUtils.extractHttpUrl(origin);
    // A zero result means the text and the URL extracted from it match when case is ignored. In
    // that case the meta text is replaced below, so the link appears only in the card.
    int urlDiff = Utils.compareStringsIgnoreCase(origin, origin2);
    if (urlDiff == 0) {
      qmeta = new FormattedText(""); // hide duplicate URL
    }
    EmojiTextView view = contentText;
    setFormattedText(dateView, view, qmeta.spannable, true, EmojiTextView.SizeMode.NORMAL);
  }
}
