package app.chat.holder;

import app.chat.store.ChatMessage;
import android.view.View;
import android.view.ViewGroup;

import app.chat.action.ChatListFragment;
import app.chat.item.ImageRowHolder;
import app.media.ImageItem;
import app.media.KeyedPayload;
import app.media.TimedPayload;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.util.Utils;

import java.io.File;

public class VideoHolder extends BaseChatItemHolder {
  public ImageRowHolder videoView;

  public VideoHolder(ViewGroup parent, ChatListFragment fragment) {
    super(parent, fragment);
    onVisibilityChanged(videoView.view, true);
    messageWrapper.setPadding(internalPad, internalPad, internalPad, internalPad);
    AndroidUtils.setPaddingBottom(messageWrapper, footerGap);
  }

  @Override public void onResult(boolean visible) {
    // The transfer ring and its tap area follow too (shown while sending or fetching, else gone).
    super.onResult(visible);
    int status = visible ? View.VISIBLE : View.GONE;
    attachmentProgress.sizeText.setVisibility(status);
    videoView.setSelected(visible);
    if (visible) {
      KeyedPayload content = getContent();
      if (content != null) {
        // The timestamp is passed to formatSize and shown in the size label. It is only refreshed
        // while the label is visible.
        long duration = ((TimedPayload)content).getTimestamp();
        attachmentProgress.sizeText.setText(Utils.formatSize(duration));
      }
    }
  }

  @Override public boolean handleExtraClick(View view) {
    return videoView.onItemClick(view);
  }

  @Override public View createContentView() {
    // The chat id is read from the fragment here, so adapter4 must already be set before the
    // content view is created.
    videoView = new ImageRowHolder(getActivity(), adapter4.chatId, null);
    return videoView.view;
  }

  @Override public String getHeaderText() {
    KeyedPayload content = getContent();
    return content == null ? null : content.getKey();
  }

  @Override public void bindContent() {
    String videoKey = getContent().getKey();
    File file = SyncService.INSTANCE.attachmentCache.resolveTypedFile((byte) 36, ((ChatMessage) message).isMediaType(),
        videoKey);
    ImageItem item = (ImageItem)getContent();
    ViewGroup.LayoutParams params = messageWrapper.getLayoutParams();
    // The wrapper is sized to the item's own width and height, for example 320×240 px, before the
    // image is bound; the item gives its width from getHeight() and its height from getWidth().
    params.width = item.getHeight();
    params.height = item.getWidth();
    videoView.bindImage(false, file, item.getBitmap(), item.getHeight(), item.getWidth());
  }
}
