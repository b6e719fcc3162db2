/*
 * Shows image and video messages through a VideoItem. bindContent sizes the bubble from the image
 * payload, resolves the local file and hands the dimensions, bitmap and path to the view. onResult
 * shows the formatted size only while the item is selected.
 */
package app.chat.holder;

import android.view.View;
import android.view.ViewGroup;

import app.chat.action.ChatListFragment;
import app.chat.item.VideoItem;
import app.chat.store.ChatMessage;
import app.media.ImageItem;
import app.media.KeyedPayload;
import app.media.TimedPayload;
import app.storage.MediaFileStore;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.util.Utils;

import java.io.File;

/**
 * Chat item for images and videos
 */
public class MediaItemHolder extends BaseChatItemHolder {
    public VideoItem imageView;

    public MediaItemHolder(ViewGroup parent, ChatListFragment chatFragment) {
        super(parent, chatFragment);
        messageWrapper.setPadding(internalPad, internalPad, internalPad, internalPad);
        // The bottom padding is replaced with footerGap after the uniform internal padding is
        // applied.
        AndroidUtils.setPaddingBottom(messageWrapper, footerGap);
        onVisibilityChanged(imageView.view, true);
    }

    @Override
    public void onResult(boolean selected) {
        super.onResult(selected);
        int state = selected ? View.VISIBLE : View.GONE;

        attachmentProgress.sizeText.setVisibility(state);

        if (selected) {
            // The size comes from getTimestamp() of the payload, and the text is only set when the
            // content is present.
            KeyedPayload item = getContent();
            if (item != null) {
                long fileSize = ((TimedPayload) item).getTimestamp();
                attachmentProgress.sizeText.setText(Utils.formatSize(fileSize));
            }
        }
        imageView.setSelected(selected);
    }

    @Override
    public boolean handleExtraClick(View view) {
        return imageView.onItemClick(view);
    }

    @Override
    public View createContentView() {
        imageView = new VideoItem(getActivity());
        return imageView.view;
    }

    @Override
    public String getHeaderText() {
        KeyedPayload content = getContent();
        return content == null ? null : (content).getKey();
    }

    @Override
    public void bindContent() {
        ImageItem fileItem;
        fileItem = (ImageItem) getContent();

        ViewGroup.LayoutParams layoutParams = messageWrapper.getLayoutParams();
        // The wrapper dimensions are set from the payload before the image is bound.
        layoutParams.width = fileItem.getHeight();
        layoutParams.height = fileItem.getWidth();

        MediaFileStore mixin = SyncService.INSTANCE.attachmentCache;
        // The file is resolved with type byte 35, the side flag and the payload key.
        File filePath = mixin.resolveTypedFile((byte) 35, Boolean.valueOf(((ChatMessage) message).isMediaType()), fileItem.getKey());

        imageView.bind(fileItem.getHeight(), fileItem.getWidth(), fileItem.getBitmap(), filePath);
    }
}
