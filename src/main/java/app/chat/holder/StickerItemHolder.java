/*
 * Sticker holder: it adds the sticker ImageView, found in the layout that BaseMessageHolder2
 * inflates, for bind to load into.
 */
package app.chat.holder;

import android.view.ViewGroup;
import android.widget.ImageView;

import app.chat.action.ChatListFragment;

import com.lorvalix.R;

public class StickerItemHolder extends BaseMessageHolder2 {
    public ImageView sticker;

    public StickerItemHolder(ViewGroup parent, ChatListFragment chatFragment) {
        super(chatFragment, parent);
        sticker = (ImageView) itemView.findViewById(R.id.imgSticker);
    }
}
