/*
 * Stores the sticker ids of each pack per language as a count followed by the ids. The
 * three-argument writeBytes builds the same joinKey(packId, lang) key that getStickerIds reads.
 */
package app.cache.store;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.cache.base.BaseDiskCache;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

public class StickerPackCache extends BaseDiskCache {

    public void putStickerIds(String packId, String lang, String[] stickerIds) {
        PacketBuilder builder = new PacketBuilder();
        builder.appendInt(stickerIds.length);
        for (String id : stickerIds)
            builder.appendString(id);
        writeBytes(packId, lang, builder.toBytes());
    }

    public String[] getStickerIds(String packId, String lang) {
        byte[] bytes = readBytes(joinKey(packId, lang));
        if (bytes != null) {
            try {
                ByteReader gpSocket = ActivityLauncher.readBuffer(bytes);
                String[] sks = new String[gpSocket.readInt()];
                for (int i = 0; i < sks.length; i++)
                    sks[i] = gpSocket.readString();
                return sks;
            } catch (Exception e) {
                AppLogger.logError(e, "DiskCacheStickerPacks.getStickerIds failed");
            }
        }
        // A missing entry or a failed parse yields an empty array, never null.
        return new String[0];
    }
}
