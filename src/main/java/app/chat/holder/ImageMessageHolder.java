/*
 * Shows a playable audio clip inside a chat bubble, with an AudioRowHolder as its content. The
 * constructor caps the wrapper width and hooks the play control to the shared click handling.
 * bindContent resolves the cached file from the entry key and turns it into a content Uri. It then
 * gets a player from MediaGate for this chat id and message rowId, binds it to the row, and writes
 * a formatted size label.
 */
package app.chat.holder;

import app.chat.store.ChatMessage;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import app.audio.AudioClip;
import app.chat.action.ChatListFragment;
import app.chat.item.AudioRowHolder;
import app.chat.poll.PollMessageView;
import app.media.FileEntry;
import app.media.KeyedPayload;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.util.Utils;
import chat.media.MediaGate;

import com.lorvalix.R;

import java.io.File;

public class ImageMessageHolder extends BaseChatItemHolder {
  public AudioRowHolder imageView;

  public ImageMessageHolder(ViewGroup parent, ChatListFragment fragment) {
    super(parent, fragment);
    // limit wrapper width
    int maxW = PollMessageView.computeContentWidth();
    // The wrapper width is the smaller of 4.5 default button sizes and the computed content width.
    // For example, 48 px buttons give 216 px, which is used unless the content width is smaller.
    int wrapperW = (int)((float)SyncService.dimenPx(R.dimen.default_button_size) * 4.5);
    messageWrapper.getLayoutParams().width = wrapperW < maxW ? wrapperW : maxW;
    // click listeners
    onVisibilityChanged(imageView.playContainer, false);
    messageWrapper.setPadding(internalPad, internalPad, internalPad, internalPad);
  }

  /**
   * The size label's visibility and the row's selected state both follow the visible flag, after
   * the base handling runs.
   */
  @Override public void onResult(boolean visible) {
    super.onResult(visible);
    int status = visible ? View.VISIBLE : View.GONE;
    attachmentProgress.sizeText.setVisibility(status);
    imageView.setSelected(visible);
  }

  @Override public boolean handleExtraClick(View view) {
    return imageView.onItemClick(view);
  }

  @Override public View createContentView() {
    imageView = new AudioRowHolder(getActivity(), false);
    return imageView.view;
  }

  @Override public String getHeaderText() {
    KeyedPayload content = getContent();
    return content == null ? null : content.getKey();
  }

  @Override public void bindContent() {
    FileEntry image = (FileEntry)getContent();
    // The file is looked up with type code 34, the media-type flag and the entry key.
    File audioFile = SyncService.INSTANCE.attachmentCache.resolveTypedFile((byte) 34,
        ((ChatMessage) message).isMediaType(), image.getKey());
    Uri uri = AndroidUtils.getFileUri(SyncService.INSTANCE.context, audioFile);
    // The entry's timestamp is what formatSize turns into the size label text.
    long duration = image.getTimestamp();
    attachmentProgress.sizeText.setText(Utils.formatSize(duration));
    AudioClip audio = MediaGate.getPlayer(adapter4.chatId, ((ChatMessage) message).rowId, uri);
    imageView.bind(audio);
  }
}
