/*
 * Opens MivaRexActivity from the host screen when the sticker pack list reply arrives, passing
 * null as the third argument; the reply data and the intent are not read.
 */
package app.chat.forward;

import android.content.Intent;

import com.lorvalix.view.browser.shops.sticker.MivaRexActivity;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class StickerPackListGet extends ApiRequest {

    public StickerPackListGet() {
        super("v1/getStickerPackList");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        ActivityLauncher.openScreen(this.callback, MivaRexActivity.class, null);
    }
}
