/*
 * A common view of a sticker list: its item count, indexed stickers, usage recording and icon.
 */
package app.sticker.pack;

import android.graphics.drawable.Drawable;

public interface StickerPackList {
    int getCount();

    void recordUsage(int i);

    StickerFile getSticker(int i);

    Drawable getIcon();
}
