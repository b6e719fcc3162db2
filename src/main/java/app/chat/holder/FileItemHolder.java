/*
 * Shows a file attachment through an AudioRowHolder. The bubble width is capped, the attachment's
 * size and local file are resolved from the payload, and a player obtained for that file is handed
 * to the row. Clicks and selection are forwarded to the row.
 */
package app.chat.holder;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import app.chat.action.ChatListFragment;
import app.chat.item.AudioRowHolder;
import app.chat.poll.PollMessageView;
import app.chat.store.ChatMessage;
import app.audio.AudioClip;
import app.media.KeyedPayload;
import app.media.TimedPayload;
import chat.media.MediaGate;
import app.storage.MediaFileStore;
import app.sync2.SyncService;
import app.util.Utils;

import com.lorvalix.R;

import java.io.File;

public class FileItemHolder extends BaseChatItemHolder {

    public AudioRowHolder fileView;

    public FileItemHolder(ViewGroup parent, ChatListFragment chatFragment) {
        super(parent, chatFragment);
        // The width is the smaller of 4.5 button sizes and the poll content width. For example, a
        // 48 px button gives 216 px, which is used unless the content width is smaller.
        int lastWidth = PollMessageView.computeContentWidth();
        double buttonSize = (float) SyncService.dimenPx(R.dimen.default_button_size);
        int pixelWidth = (int) (buttonSize * 4.5);
        int idleWidth = pixelWidth < lastWidth ? pixelWidth : lastWidth;

        messageWrapper.getLayoutParams().width = idleWidth;
        // fileView must already exist here, because its play container is passed on.
        onVisibilityChanged(fileView.playContainer, false);
        messageWrapper.setPadding(internalPad, internalPad, internalPad, internalPad);
    }

    @Override
    public void onResult(boolean selected) {
        super.onResult(selected);
        // The size text is visible only while the item is selected.
        int visibility = selected ? View.VISIBLE : View.GONE;

        attachmentProgress.sizeText.setVisibility(visibility);

        fileView.setSelected(selected);
    }

    @Override
    public boolean handleExtraClick(View view) {
        return fileView.onItemClick(view);
    }

    @Override
    public View createContentView() {
        fileView = new AudioRowHolder(getActivity(), true);

        return fileView.view;
    }

    @Override
    public String getHeaderText() {
        KeyedPayload content = getContent();
        return content == null ? null : (content).getKey();
    }

    @Override
    public void bindContent() {
        TimedPayload fileInfo = (TimedPayload) getContent();
        MediaFileStore mixin = SyncService.INSTANCE.attachmentCache;
        // The file is resolved with type byte 42, the side flag and the payload key, then turned
        // into a file Uri for the player.
        File file = mixin.resolveTypedFile((byte) 42, Boolean.valueOf(((ChatMessage) message).isMediaType()), fileInfo.getKey());
        Uri fileUri = Uri.fromFile(file);

        // set the size
        long fileSize = fileInfo.getTimestamp();
        attachmentProgress.sizeText.setText(Utils.formatSize(fileSize));

        // The player is obtained per chat id, row id and file Uri, then bound to the row.
        AudioClip clip = MediaGate.getPlayer(adapter4.chatId, ((ChatMessage) message).rowId, fileUri);
        fileView.bind(clip);
    }
}
