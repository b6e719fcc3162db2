/*
 * Keeps the favorite stickers as a recent-emoji list that is stored in preferences under
 * PrefStickerListFav and committed on every store. It presents that list as a sticker pack list
 * with a fixed icon.
 */
package app.sticker.pack;

import android.graphics.drawable.Drawable;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import emoji.model.EmojiProvider;
import emoji.model.RecentEmojis;

import com.lorvalix.R;

public class FavoritePacks extends RecentEmojis implements StickerPackList {
    public FavoritePacks(EmojiProvider provider) {
        // The favorites are restored from the string that store saves under the same key.
        super(provider, ActivityLauncher.getPrefStore().getString2("PrefStickerListFav"));
    }

    @Override
    public void store(String favorites) {
        ActivityLauncher.getPrefStore().putStringCommit("PrefStickerListFav", favorites);
    }

    /**
     * Every stored entry must be a StickerFile. Unlike in StickerPack, indexes are not shifted and
     * every entry is counted.
     */
    @Override
    public StickerFile getSticker(int idx) {
        return (StickerFile) get(idx);
    }

    @Override
    public Drawable getIcon() {
        return SyncService.getResources().getDrawable(R.drawable.ic_pk_sticker_recent);
    }

    @Override
    public int getCount() {
        return size();
    }
}
