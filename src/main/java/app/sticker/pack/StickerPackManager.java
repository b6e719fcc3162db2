/*
 * Tracks downloaded sticker packs and serves them as emoji groups. The preference list of group
 * and pack pairs decides which packs loadPacks rebuilds from the cache folders. syncPack adds a
 * pair when every file in its cached file list is on disk, removes it otherwise, and reloads when
 * the list changed. savePack, deleteFiles and resetPacks prune files and the list, and syncPacks
 * requests pack info for each pack that is not complete. Every method except acceptShopList locks
 * the manager.
 */
package app.sticker.pack;

import app.sync.model.SyncConstants;
import app.ui.util.ActivityLauncher;
import app.ui.util.LocalPrefs;
import app.sync2.SyncService;
import emoji.model.Emoji;
import emoji.model.EmojiGroup;
import emoji.model.EmojiProvider;
import emoji.model.RecentEmojis;
import app.sync.request.StickerPackInfoRequest;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import contact.DataInput;
import app.binary.ByteReader;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StickerPackManager implements EmojiProvider {
    public RecentEmojis recentPack = new FavoritePacks(this);
    public Map<String, EmojiGroup> packs = new LinkedHashMap();
    public List<app.mivarex.list.StickerPack> shopList = new ArrayList();

    @Override
    public synchronized Emoji getEmoji(String name, String emoji) {
        EmojiGroup cc;

        cc = this.packs.get(name);
        return cc == null ? null : cc.emojis.get(emoji);
    }

    public synchronized List<StickerPackList> getNonEmptyPacks() {
        List<StickerPackList> out;

        // Groups with no entries are left out, and the map's insertion order is kept. Each group
        // must implement StickerPackList for the cast.
        out = new ArrayList(this.packs.size());
        for (EmojiGroup cc : packs.values()) {
            if (cc.size() > 0) {
                out.add((StickerPackList) cc);
            }
        }
        return out;
    }

    public synchronized void loadPacks() {
        // Rebuilds the map from scratch, so packs that were added with addCategory and are not in the
        // preference list are dropped.
        this.packs.clear();
        List<String[]> parts = ActivityLauncher.getPrefStore().getStickerPackParts();
        if (parts != null) {
            for (String[] split : parts) {
                String groupId = split[0];
                String packName = split[1];
                File packDir = SyncService.INSTANCE.attachmentCache.categoryFile(groupId, packName);
                // listFiles returns null for a missing folder, and such packs are skipped.
                File[] files = packDir.listFiles();
                if (files != null) {
                    // The group is expected to register itself through addCategory, because nothing
                    // here adds it to packs.
                    EmojiGroup group = new StickerPack(this, groupId, packName, files.length);
                    for (File f : files) {
                        group.addSticker(new StickerFile(f.getName()));
                    }
                    // Sorting makes the lowest-sorting file the first entry, which StickerPack
                    // uses as its icon and hides from the list.
                    Collections.sort(group.order);
                }
            }
        }
    }

    public synchronized void resetPacks() {
        // Order matters here: the list and favorites are cleared and the cached files deleted
        // before the follower cache is closed and reopened. The reload and clearRecent then run
        // against the cleared preferences.
        ActivityLauncher.getPrefStore().remove2("PrefStickerPacks");
        ActivityLauncher.getPrefStore().putStringCommit("PrefStickerListFav", (String) null);
        FileUtils.deleteWithSuffix(SyncService.INSTANCE.attachmentCache.stickerCacheDir, (String) null);
        SyncService.INSTANCE.cacheManager.followersCounts.close();
        SyncService.INSTANCE.cacheManager.followersCounts.diskCache.open();
        loadPacks();
        clearRecent();
    }

    public synchronized void clearRecent() {
        this.recentPack.reload();
    }

    @Override
    public synchronized RecentEmojis getRecent() {
        return this.recentPack;
    }

    @Override
    public synchronized void addCategory(String key, EmojiGroup pack) {
        this.packs.put(key, pack);
    }

    // drops every file of the pack folder that is not in the given list
    public synchronized void savePack(String groupId, String packName, String[] files) {
        // The pack leaves the stored list and the packs are reloaded before pruning starts.
        // syncPack adds the pack back once all listed files exist.
        ActivityLauncher.getPrefStore().removeStickerPack(groupId, packName);
        SyncService.INSTANCE.stickerPackManager.loadPacks();
        File folder = SyncService.INSTANCE.attachmentCache.categoryFile(groupId, packName);
        File[] toDelete = folder.listFiles();
        if (toDelete != null) {
            Set<String> fset;
            // A null list keeps no files. For example, a folder with a, b and c and files [a, c]
            // deletes only b.
            if (files == null) {
                fset = Collections.emptySet();
            } else {
                fset = new HashSet(files.length);
                Collections.addAll(fset, files);
            }
            for (File n : toDelete) {
                if (!fset.contains(n.getName())) {
                    n.delete();
                }
            }
        }
        // The new file list is cached (a null list as an empty one). The load tracker is then
        // flagged so readers pick up the change.
        SyncService.INSTANCE.cacheManager.followersCounts.putStickerIds(groupId, packName, files == null ? new String[0] : files);
        SyncService.INSTANCE.loadTracker.broadcastStickerPackRefresh(groupId, packName);
    }

    // removes a downloaded pack: it leaves the stored list and its files are deleted
    public synchronized void deleteFiles(String groupId, String packName, String[] files) {
        // Packs are reloaded only when the pack was in the stored list. files must be non-null,
        // and each named file is deleted whether or not it exists.
        if (ActivityLauncher.getPrefStore().removeStickerPack(groupId, packName)) {
            loadPacks();
        }
        for (String f : files) {
            SyncService.INSTANCE.attachmentCache.subFile(groupId, packName, f).delete();
        }
    }

    public synchronized boolean containsPack(String groupId) {
        return this.packs.containsKey(groupId);
    }

    public synchronized boolean hasAllFiles(String groupId, String packName, String[] files) {
        // An empty list gives true.
        for (String f : files) {
            if (!SyncService.INSTANCE.attachmentCache.subFile(groupId, packName, f).exists()) {
                return false;
            }
        }
        return true;
    }

    public synchronized void syncPacks(long activeId) {
        if (AndroidUtils.canUseNetworkFor((byte) 39, false)) {
            List<String[]> ids = ActivityLauncher.getPrefStore().getStickerPackParts();
            // Without a stored list, the defaults in SyncConstants.cachedLists are checked.
            if (ids == null) {
                ids = SyncConstants.cachedLists;
            }
            for (String[] split : ids) {
                String groupId = split[0];
                String packName = split[1];
                if (!syncPack(groupId, packName)) {
                    new StickerPackInfoRequest(activeId, groupId, packName).send();
                }
            }
        }
    }

    public void acceptShopList(DataInput input) {
        SyncService.updateUiThreadFlag();
        if (input != null) {
            ByteReader reader = (ByteReader) input;
            try {
                // The list is cleared only after the count is read. An exception during reading
                // keeps the entries read so far, and an exception from readInt keeps the old list.
                int count = reader.readInt();
                this.shopList.clear();
                for (int i = 0; i < count; i++) {
                    this.shopList.add(new app.mivarex.list.StickerPack(input));
                }
            } catch (Exception e) {
                AppLogger.logError(e, "acceptMivaRexList");
            }
        }
    }

    public synchronized boolean syncPack(String groupId, String packName) {
        boolean z;
        // An empty cached list returns false and leaves the stored list alone. For example, cached
        // [a, b] with only a on disk removes the pair from the stored list, and the packs are
        // reloaded if the pair was there.
        String[] files = SyncService.INSTANCE.cacheManager.followersCounts.getStickerIds(groupId, packName);
        if (files.length == 0) {
            z = false;
        } else {
            z = hasAllFiles(groupId, packName, files);
            LocalPrefs store = ActivityLauncher.getPrefStore();
            boolean dirty = z ? store.addStickerPack(groupId, packName) : store.removeStickerPack(groupId, packName);
            if (dirty) {
                loadPacks();
            }
        }
        return z;
    }

    // replaces the stored file when a copy of another size exists
    public synchronized void repairFile(String groupId, String packName, String file) {
        // Two copies are checked in turn: the typed cache file first, then the private typed file.
        // Each one replaces the stored file when it exists and its length differs. The second
        // check sees the length after any first copy, and a missing stored file has length 0.
        File patchSrc = SyncService.INSTANCE.attachmentCache.typedCacheFile((byte) 39, groupId + '/' + packName + '/' + file);
        File patchDst = SyncService.INSTANCE.attachmentCache.subFile(groupId, packName, file);
        if (patchSrc.exists() && patchDst.length() != patchSrc.length()) {
            AndroidUtils.saveFile(null, patchDst, patchSrc);
        }
        File patchSrc2 = SyncService.INSTANCE.attachmentCache.privateTypedFile((byte) 39, groupId + '/' + packName + '/' + file);
        if (patchSrc2.exists() && patchDst.length() != patchSrc2.length()) {
            AndroidUtils.saveFile(null, patchDst, patchSrc2);
        }
    }
}
