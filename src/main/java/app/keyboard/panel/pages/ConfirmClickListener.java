/*
 * Handles a tap on the enlarged sticker preview. If the permission check passes, it looks up the
 * sticker at the picker's selected position and records its usage. When the hosting activity is a
 * chat screen, it also sends a link item naming the sticker's group, pack and file to the current
 * chat. The preview popup is dismissed afterwards whether or not anything was sent.
 */
package app.keyboard.panel.pages;

import android.app.Activity;
import android.view.View;

import app.token.Token;
import app.sticker.pack.StickerFile;
import app.sticker.pack.StickerPack;
import app.media.ComparablePlayable;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.chat.send.LinkItem;
import app.chat.menu.ChatCache;

import com.lorvalix.view.chat.ChatActivity;

public class ConfirmClickListener extends ThrottledClickListener {

    public final StickerPicker holder;

    public ConfirmClickListener(StickerPicker holder) {
        super();
        this.holder = holder;
    }

    @Override
    public void onClicked(View view) {
        StickerPicker p = this.holder;
        int pos = p.position;
        // The position is the one the grid's click handler stored before showing the popup. If
        // ensureGranted returns false, nothing is recorded or sent, but the popup is still closed
        // below.
        if (ActivityLauncher.ensureGranted((Activity) p.dialog.activity, 1028)) {

            StickerFile f = p.pack.getSticker(pos);
            p.pack.recordUsage(pos);
            String name = ((StickerPack) f.group).groupId;
            String packname = ((StickerPack) f.group).packName;
            String stickerName = f.getFileName();

            ActionBarActivityBase c = p.dialog.activity;
            // Outside a ChatActivity the usage is still recorded, but no message goes out.
            if (c instanceof ChatActivity) {
                ChatActivity a = (ChatActivity) c;
                Token chatId = a.getCurrentChatId();

                ComparablePlayable entry = ChatCache.getEntry(chatId);
                LinkItem l = new LinkItem(name, packname, stickerName, entry);
                l.sendTo(chatId);
            }
        }
        p.popup.dismiss();
    }
}
