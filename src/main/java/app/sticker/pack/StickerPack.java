/*
 * A sticker group for one group and pack path whose first entry in sort order serves only as the
 * pack icon. Counts, indexed lookups and usage records are shifted by one to hide that entry. With
 * five files, getCount returns 4, getSticker(0) returns entry 1, and recordUsage(0) records entry
 * 1.
 */
package app.sticker.pack;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import emoji.model.EmojiGroup;
import emoji.model.EmojiProvider;

import java.io.File;

public class StickerPack extends EmojiGroup implements StickerPackList {
    public String groupId;
    public String packName;

    public StickerPack(EmojiProvider pp, String groupId, String packName, int size) {
        // The group key is the joined group and pack path, which is the key getEmoji looks up by
        // name.
        super(pp, SyncConstants.joinPath(groupId, packName), size);
        this.groupId = groupId;
        this.packName = packName;
    }

    // the first entry is left out of the sticker list
    @Override
    public void recordUsage(int offset) {
        super.recordUsage(offset + 1);
    }

    public File getFirstFile() {
        // The pack needs at least one entry; getIcon decodes this file as ARGB_8888.
        return ((StickerFile) this.emojis.get(this.order.get(0))).getFile();
    }

    @Override
    public Drawable getIcon() {
        File file = getFirstFile();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap stickerBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new BitmapDrawable(SyncService.getResources(), stickerBitmap);
    }

    @Override
    public int getCount() {
        return size() - 1;
    }

    @Override
    public StickerFile getSticker(int idx) {
        return (StickerFile) get(idx + 1);
    }
}
