/*
 * List-row model of a sticker pack, built either from a local pack object or from a byte stream.
 * It holds the owner and pack ids, a cache key joined from them, the icon file and the preview
 * file names. Download state is queried live from the sticker pack manager by cache key, and
 * preview names are resolved to files through the attachment cache on demand. Only title and
 * downloading can change after construction; the adapter reads them when binding and the view
 * holder sets downloading when a download starts.
 */
package app.mivarex.list;

import app.binary.ByteReader;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import contact.DataInput;

import java.io.File;

public class StickerPack {
    public final String ownerId, packId, cacheKey;
    public final int stickerCount;
    public final File iconFile;
    public final String[] previewFiles;
    public String title;
    public boolean downloading;

    public StickerPack(app.sticker.pack.StickerPack pack) {
        this.ownerId = pack.groupId;
        this.packId = pack.packName;
        this.cacheKey = SyncConstants.joinPath(ownerId, packId);
        this.iconFile = pack.getFirstFile();
        this.stickerCount = pack.getCount();
        // Every sticker of the local pack becomes a preview name, so previewFiles.length equals
        // stickerCount here, and title stays null.
        this.previewFiles = new String[stickerCount];
        for (int i = 0; i < previewFiles.length; i++)
            this.previewFiles[i] = pack.getSticker(i).fileName;
    }

    public StickerPack(DataInput input) {
        // The cast means only a ByteReader works here; any other DataInput throws
        // ClassCastException. Fields are read in a fixed order: owner, pack id, title, sticker
        // count, file count, then file names.
        ByteReader reader = (ByteReader) input;
        this.ownerId = reader.readString();
        this.packId = reader.readString();
        this.title = reader.readString();
        this.cacheKey = SyncConstants.joinPath(ownerId, packId);
        this.stickerCount = reader.readInt();
        // the first file entry is the pack icon, the rest are previews
        int previewCount = reader.readInt() - 1;
        // A file count of 0 gives -1, leaving no icon and no previews; a file count of 3 yields
        // one icon name followed by two preview names.
        if (previewCount >= 0) {
            this.previewFiles = new String[previewCount];
            this.iconFile = SyncService.INSTANCE.attachmentCache.subFile(
                    ownerId, packId, reader.readString());
            for (int i = 0; i < previewFiles.length; i++)
                this.previewFiles[i] = reader.readString();
        } else {
            this.iconFile = null;
            this.previewFiles = new String[0];
        }
    }

    public String getTitle() {
        return title;
    }

    public boolean isDownloaded() {
        // Not cached: each call asks the manager, so a rebind reflects downloads finished since
        // this object was built.
        return SyncService.INSTANCE.stickerPackManager.containsPack(cacheKey);
    }

    public File getPreviewFile(int index) {
        // An index past the preview array returns null, while a negative index throws.
        if (index < previewFiles.length)
            return SyncService.INSTANCE.attachmentCache.subFile(ownerId, packId, previewFiles[index]);
        return null;
    }
}
