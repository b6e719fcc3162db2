/*
 * Confirm handler for the delete-pack alert: it reads the pack bound to the holder when pressed
 * and asks the sticker pack manager to delete that pack's files.
 */
package app.mivarex.list;

import android.content.DialogInterface;

import app.sync2.SyncService;
import app.util.ArrayUtils;

public class DeletePackListener implements DialogInterface.OnClickListener {
    public final StickerPackViewHolder holder;

    public DeletePackListener(StickerPackViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        StickerPack pack = holder.pack;
        // The icon's file name is appended to the preview names so that one deleteFiles call
        // covers both.
        String[] files = ArrayUtils.appendObject(pack.previewFiles, pack.iconFile.getName());
        SyncService.INSTANCE.stickerPackManager.deleteFiles(pack.ownerId, pack.packId, files);
    }
}
