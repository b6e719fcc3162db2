/*
 * A sticker entry named by its file name, which finds its image inside the owning pack's cache
 * folder.
 */
package app.sticker.pack;

import app.sync2.SyncService;
import emoji.model.Emoji;

import java.io.File;

public class StickerFile extends Emoji {
    public File cachedFile;
    public String fileName;

    public StickerFile(String name) {
        super(name);
        this.fileName = name;
    }

    // resolved lazily from the owning pack's directory
    public File getFile() {
        if (this.cachedFile == null) {
            // The owning group must be a StickerPack. The file is cached after the first lookup,
            // so a later change of group or name is not reflected.
            StickerPack owner = (StickerPack) this.group;
            this.cachedFile = SyncService.INSTANCE.attachmentCache.subFile(owner.groupId, owner.packName, this.fileName);
        }
        return this.cachedFile;
    }

    public String getFileName() {
        return this.fileName;
    }
}
