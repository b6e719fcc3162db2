/*
 * Resets the sticker packs held by the SyncService singleton's StickerPackManager.
 */
package app.sync2;

public final class PostLoadTask implements Runnable {
    @Override
    public void run() {
        SyncService.INSTANCE.stickerPackManager.resetPacks();
    }
}
