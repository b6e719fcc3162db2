/*
 * Shows a file attachment row inside a chat bubble. createContentView builds the
 * DocumentRowHolder, and the constructor relies on it being present once super returns, to size
 * the content and attach click handling. bindContent resolves the cached file from the entry key
 * and passes the caption, author, location, thumbnail, size and media-type flag to the row.
 */
package app.chat.holder;

import app.chat.store.ChatMessage;
import android.view.View;
import android.view.ViewGroup;

import app.chat.action.ChatListFragment;
import app.chat.item.DocumentRowHolder;
import app.chat.poll.PollMessageView;
import app.chat.store.CachedImage;
import app.media.ArchiveEntry;
import app.media.KeyedPayload;
import app.sync2.SyncService;

import java.io.File;

public class FileHolder extends BaseChatItemHolder {
  public DocumentRowHolder fileView;

  public FileHolder(ViewGroup parent, ChatListFragment fragment) {
    super(parent, fragment);
    contentView.getLayoutParams().width = PollMessageView.computeContentWidth();
    // The file name uses the normal click mode; only the whole row passes true for the special
    // mode.
    onVisibilityChanged(fileView.fileNameText, false);
    onVisibilityChanged(fileView.view, true);
    messageWrapper.setPadding(internalPad, internalPad, internalPad, internalPad);
  }

  @Override public void onResult(boolean visible) {
    // The size label's visibility and the row's selected state both follow the same visible flag.
    super.onResult(visible);
    int status = visible ? View.VISIBLE : View.GONE;
    attachmentProgress.sizeText.setVisibility(status);
    fileView.setSelected(visible);
  }

  @Override public boolean handleExtraClick(View view) {
    return fileView.onItemClick(view);
  }

  @Override public View createContentView() {
    fileView = new DocumentRowHolder(getActivity());
    return fileView.view;
  }

  @Override public String getHeaderText() {
    KeyedPayload content = getContent();
    return content == null ? null : content.getKey();
  }

  @Override public void bindContent() {
    ArchiveEntry entry = (ArchiveEntry)getContent();
    // The file is looked up with type code 43, the message's media-type flag and the entry key.
    File file = SyncService.INSTANCE.attachmentCache.resolveTypedFile((byte) 43, ((ChatMessage) message).isMediaType(),
        entry.getKey());
    CachedImage cachedImage = (CachedImage)entry;
    // The entry's timestamp value is what is passed on as the file size.
    long size = entry.getTimestamp();
    fileView.bindFile(file, cachedImage.caption, size, cachedImage.author, cachedImage.location,
        cachedImage.thumbnail, ((ChatMessage) message).isMediaType());
  }
}
