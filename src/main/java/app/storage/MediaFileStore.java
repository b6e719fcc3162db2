/*
 * Builds every storage path once, at construction. Media, sticker and wallpaper folders sit under
 * an app-named root on external storage, or the data directory when that is not mounted. Profile,
 * thumbnail and sticker caches sit under the app's internal files directory. Message type bytes
 * pick a shared or private folder for each attachment. Lookups that find no local file queue a
 * task on SyncService.INSTANCE.downloadQueue and return the path that task will fill. Incoming
 * content is copied through a "~temp" file and renamed into place.
 */
package app.storage;

import android.net.Uri;
import android.os.Environment;

import app.sync.model.SyncConstants;
import app.sync.model.SyncItem;
import app.sync.model.TableBridge;
import app.media.ComparablePlayable;
import app.media.KeyedPayload;
import app.media.PayloadItem;
import app.media.TimedPayload;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync.task2.AttachmentDownloadBase;
import app.sync.task2.AttachmentDownloadPollTask;
import app.sync.task2.AttachmentDownloadTask;
import app.sync.task2.AttachmentUploadTask;
import app.sync.task2.PhotoDownloadTask;
import app.sync.task2.PollUploadTask;
import app.sync.task2.ProfilePhotoDownloadTask;
import app.sync.task2.SelfProfilePhotoDownloadTask;
import app.task.core.Task;
import app.chat.store.ChatMessage;
import app.chat.store.EventBuffer;
import app.notify.contact.ContactEntry;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.token.Token;
import app.util.FileUtils;
import app.util.TextBuilder;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.form.content.ContentPart;
import app.form.content.RangePart;
import contact.ListSerializer;

import com.lorvalix.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

// Central file-system service for media storage, profile photos,
// stickers, wallpapers, attachment paths, temp write/move behavior, cache
// directories, and file cleanup.
public class MediaFileStore {

    public static final String audioLabel = SyncConstants.APP_NAME + " Audio";
    public static final String voiceLabel = SyncConstants.APP_NAME + " Voice";
    public static final String videoLabel = SyncConstants.APP_NAME + " Video";
    public static final String imageLabel = SyncConstants.APP_NAME + " Image";
    public static final String documentLabel = SyncConstants.APP_NAME + " Document";
    public final File privateAudioDir;
    public final File privateVideoDir;
    public final File privateImageDir;
    public final File privateDocumentDir;
    public final File privateVoiceDir;
    public final File privateStickerDir;
    public final File rootDir;
    public final File profileDir;
    public final File cacheDir;
    public final File stickerDir;
    public final File stickerCacheDir;
    public final File audioDir;
    public final File videoDir;
    public final File imageDir;
    public final File documentDir;
    public final File voiceDir;
    public final File sharedImageDir;
    public final File wallpaperDir;
    public final File tnProfDir;
    public final File traceFile;

    /**
     * Only File objects are built here. Folders are created only when permission check 1028
     * passes; otherwise none exist on disk until initDirectories is called.
     */
    public MediaFileStore() {
        File baseDir;
        // Any state other than "mounted", read-only included, moves rootDir under the internal
        // data directory. cacheDir is unaffected and is always the app's files directory.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            AppLogger.logErrorWithMessage("Flush Crashlytics", "External storage unavailable", new Object[0]);
            baseDir = Environment.getDataDirectory();
        } else {
            baseDir = Environment.getExternalStorageDirectory();
        }
        this.cacheDir = getFilesDirectory();
        this.profileDir = new File(this.cacheDir, "Profile");
        this.tnProfDir = new File(this.cacheDir, "TnProf");
        this.stickerCacheDir = new File(this.cacheDir, "Sticker");
        this.rootDir = new File(baseDir, SyncConstants.APP_NAME);
        this.wallpaperDir = new File(this.rootDir, "Wallpaper");
        this.audioDir = new File(this.rootDir, audioLabel);
        this.videoDir = new File(this.rootDir, videoLabel);
        this.imageDir = new File(this.rootDir, imageLabel);
        this.documentDir = new File(this.rootDir, documentLabel);
        this.voiceDir = new File(this.rootDir, voiceLabel);
        this.stickerDir = new File(this.rootDir, "Sticker");
        this.privateAudioDir = new File(this.audioDir, "Private");
        this.privateVideoDir = new File(this.videoDir, "Private");
        this.privateImageDir = new File(this.imageDir, "Private");
        this.privateDocumentDir = new File(this.documentDir, "Private");
        this.privateVoiceDir = new File(this.voiceDir, voiceLabel);
        this.privateStickerDir = new File(this.stickerDir, "Private");
        this.sharedImageDir = new File(this.imageDir, "Shared");
        this.traceFile = new File(this.rootDir, "trace.txt");
        if (ActivityLauncher.checkPermissions(1028)) {
            initDirectories();
        }
    }

    public static File getFilesDirectory() {
        return SyncService.INSTANCE.context.getFilesDir();
    }

    /**
     * Appends the directory trees of rootDir and cacheDir, then the whole trace file if it exists.
     * The file is read in 2048-char chunks until read returns -1. An IOException drops the trace
     * text silently, keeping the trees already appended.
     */
    public void dumpDiagnostics(TextBuilder builder) {
        builder.builder.append("\n\nSSD dump...\n\n");
        StringBuilder ssdTree = new StringBuilder();
        FileUtils.appendTree(ssdTree, this.rootDir, 0);
        String ssdString = ssdTree.toString();
        builder.builder.append(ssdString);
        builder.builder.append("\n\nCache dump...\n\n");
        StringBuilder cacheTree = new StringBuilder();
        FileUtils.appendTree(cacheTree, this.cacheDir, 0);
        String cacheString = cacheTree.toString();
        builder.builder.append(cacheString);
        if (this.traceFile.exists()) {
            builder.builder.append("\n\nLast trace dump...");
            String traceContent = null;
            try {
                FileReader reader = new FileReader(this.traceFile);
                try {
                    BufferedReader bufReader = new BufferedReader(reader);
                    StringBuilder fileContent = new StringBuilder(2048);
                    char[] buffer = new char[2048];
                    while (true) {
                        int bytesRead = bufReader.read(buffer, 0, buffer.length);
                        if (bytesRead <= 0) {
                            break;
                        }
                        fileContent.append(buffer, 0, bytesRead);
                    }
                    traceContent = fileContent.toString();
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // Ignore
            }
            if (traceContent != null) {
                builder.builder.append(traceContent);
            }
        }
    }

    /**
     * Errors are logged, not rethrown, so callers cannot tell whether the reset finished.
     */
    public void resetDiskCentral() {
        try {
            FileUtils.deleteWithSuffix(this.rootDir, null);
        } catch (Exception e) {
            AppLogger.logError(e, "DiskCentral.reset failed");
        }
    }

    public File tnProfFile(String keyStr) {
        return new File(this.tnProfDir, keyStr);
    }

    /**
     * Returns null for a null key. It also returns null, queueing nothing, when the file is
     * missing and matchesSession matches its name under "profile". Otherwise the returned path may
     * not exist yet, because a ProfilePhotoDownloadTask was queued to fill it; callers must check
     * exists().
     */
    public File fetchProfileFile(Token contactId, String keyStr) {
        if (keyStr == null) {
            return null;
        }
        File profFile = profileFile(keyStr);
        if (!profFile.exists()) {
            if (SyncCentral.matchesSession("profile", profFile.getName())) {
                return null;
            }
            ProfilePhotoDownloadTask task = new ProfilePhotoDownloadTask(contactId, profFile, false);
            SyncService.INSTANCE.downloadQueue.enqueue(task);
        }
        return profFile;
    }

    /**
     * Maps types to shared folders: 34 audio, 35 video, 36 and 38 image, 39 sticker, 42 voice, 43
     * document. Any other type, 40 included, gives null. Only 38 accepts a null filename,
     * returning null; for the others the File constructor throws NullPointerException.
     */
    public File typedCacheFile(byte messageType, String filename) {
        File messageFile = null;
        switch (messageType) {
            case 34:
                return new File(this.audioDir, filename);
            case 35:
                return new File(this.videoDir, filename);
            case 36:
                return new File(this.imageDir, filename);
            case 38:
                if (filename != null) {
                    return new File(this.imageDir, filename);
                }
                return messageFile;
            case 39:
                return new File(this.stickerDir, filename);
            case 42:
                return new File(this.voiceDir, filename);
            case 43:
                return new File(this.documentDir, filename);
            default:
                return null;
        }
    }

    public File profileFile(String keyStr) {
        return new File(this.profileDir, keyStr);
    }

    /**
     * Example: filename "x" and a URI named "a.jpg" give cacheDir/x/a.jpg, creating the x folder
     * if needed. The parent becomes null only when it neither existed nor could be made; with a
     * null parent, Java treats the name as a relative path.
     */
    public File mediaDirFile(Uri sourceUri, String filename) {
        File dir = new File(this.cacheDir, filename);
        if ((dir.exists() || !dir.mkdir()) && !dir.exists()) {
            dir = null;
        }
        return new File(dir, AndroidUtils.getFileName(sourceUri));
    }

    /**
     * Folders get ".nomedia" for profile, thumbnail, wallpaper, sticker and private copies, and
     * null for root, cache and shared media. The deletions run after creation, and their failures
     * are only logged.
     */
    public void initDirectories() {
        FileUtils.touchFile(this.rootDir, null);
        FileUtils.touchFile(this.cacheDir, null);
        FileUtils.touchFile(this.profileDir, ".nomedia");
        FileUtils.touchFile(this.stickerCacheDir, ".nomedia");
        FileUtils.touchFile(this.wallpaperDir, ".nomedia");
        FileUtils.touchFile(this.tnProfDir, ".nomedia");
        FileUtils.touchFile(this.audioDir, null);
        FileUtils.touchFile(this.videoDir, null);
        FileUtils.touchFile(this.imageDir, null);
        FileUtils.touchFile(this.documentDir, null);
        FileUtils.touchFile(this.voiceDir, null);
        FileUtils.touchFile(this.stickerDir, ".nomedia");
        FileUtils.touchFile(this.privateAudioDir, ".nomedia");
        FileUtils.touchFile(this.privateVideoDir, ".nomedia");
        FileUtils.touchFile(this.privateImageDir, ".nomedia");
        FileUtils.touchFile(this.privateDocumentDir, ".nomedia");
        FileUtils.touchFile(this.privateVoiceDir, ".nomedia");
        FileUtils.touchFile(this.privateStickerDir, ".nomedia");
        try {
            FileUtils.deleteWithSuffix(this.rootDir, "~temp");
            // sharedImageDir is emptied on every init and touched again after the try, so it comes
            // back even when a delete throws.
            FileUtils.deleteWithSuffix(this.sharedImageDir, null);
            FileUtils.deleteWithSuffix(new File(getFilesDirectory(), "pds"), null);
        } catch (Exception e) {
            AppLogger.logError(e, "DiskCentral.init failed");
        }
        FileUtils.touchFile(this.sharedImageDir, ".nomedia");
    }

    /**
     * The view must be a PollState or the cast throws; its creator id and record go to
     * wallpaperFile.
     */
    public File evraLioFile(PollStateView pollState) {
        if (pollState == null) {
            return null;
        }
        PollState state = (PollState) pollState;
        return wallpaperFile(state.getCreatorId(), state.getRecord());
    }

    /**
     * Only a Template of kind 70 carrying value 103 can yield a file. Keys starting with
     * fontawesome, alphabet or material, in any letter case, return null without a download, and
     * so does a null key. Lookup order is the TableBridge cache file, then the thumbnail file. If
     * neither exists, a PhotoDownloadTask is queued for the thumbnail path (owned by the
     * template's keys when contactId is null) and null is returned, so a later call can find the
     * file.
     */
    public File wallpaperFile(Token contactId, Marker addressBook) {
        if (addressBook != null) {
            Template entry = (Template) addressBook;
            if (entry.getKind() == 70 && entry.hasValue((byte) 103)) {
                Iterator<String> tokens = ListSerializer.parseIterator(entry.lookupString((byte) 103));
                ContentPart photoKey = new RangePart(tokens);
                String keyStr = photoKey.key != null ? photoKey.key : "";
                if (!keyStr.toLowerCase().startsWith("fontawesome") && !keyStr.toLowerCase().startsWith("alphabet") && !keyStr.toLowerCase().startsWith("material")) {
                    if (photoKey.key == null) {
                        return null;
                    }
                    File cacheFile = ((TableBridge) ActivityLauncher.jsonLogger).getCacheFile(photoKey, null);
                    if (cacheFile.exists()) {
                        return cacheFile;
                    }
                    File tnFile = tnProfFile(photoKey.key);
                    if (tnFile.exists()) {
                        return tnFile;
                    }
                    PhotoDownloadTask task = new PhotoDownloadTask(contactId == null ? entry.getKeys() : contactId, tnFile, false);
                    SyncService.INSTANCE.downloadQueue.enqueue(task);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The record must be a ContactEntry; its contact id owns any download.
     */
    public File thumbnailFile(SyncItem record, boolean fetchIfMissing) {
        Token contactId = ((ContactEntry) record).contactId;
        return thumbnailFileOrFetch(contactId, record.getKey(), fetchIfMissing);
    }

    /**
     * A null key gives null, and so does a missing file whose name matches the "thumbnail"
     * session, with nothing queued. Otherwise the path comes back even when missing. autoFetch
     * true queues a self-profile task; false queues a ProfilePhotoDownloadTask with its flag set.
     * Both branches download.
     */
    public File thumbnailFileOrFetch(Token contactId, String keyStr, boolean autoFetch) {
        if (keyStr == null) {
            return null;
        }
        File tnFile = tnProfFile(keyStr);
        if (!tnFile.exists()) {
            if (SyncCentral.matchesSession("thumbnail", tnFile.getName())) {
                return null;
            }
            if (autoFetch) {
                SelfProfilePhotoDownloadTask selfTask = new SelfProfilePhotoDownloadTask(contactId, tnFile);
                SyncService.INSTANCE.downloadQueue.enqueue(selfTask);
            } else {
                ProfilePhotoDownloadTask profileTask = new ProfilePhotoDownloadTask(contactId, tnFile, true);
                SyncService.INSTANCE.downloadQueue.enqueue(profileTask);
            }
        }
        return tnFile;
    }

    /**
     * There is no null-key or session check here. A null key throws in the File constructor, and
     * each call while the file is missing enqueues a PhotoDownloadTask.
     */
    public File fetchFile(Token contactId, String keyStr) {
        File tnFile = tnProfFile(keyStr);
        if (!tnFile.exists()) {
            PhotoDownloadTask task = new PhotoDownloadTask(contactId, tnFile, false);
            SyncService.INSTANCE.downloadQueue.enqueue(task);
        }
        return tnFile;
    }

    /**
     * Type 40 needs media to be a PayloadItem; every other type needs a TimedPayload, whose key
     * and timestamp go into the task. A mismatch makes the cast throw.
     */
    public void enqueueDownload(Token senderId, long messageKey, KeyedPayload media, byte messageType, boolean isPrivate, boolean generateTn) {
        AttachmentDownloadBase downloadTask;
        if (messageType == 40) {
            downloadTask = new AttachmentDownloadPollTask(senderId, messageKey, (PayloadItem) media, isPrivate, generateTn);
        } else {
            TimedPayload timedMedia = (TimedPayload) media;
            String mediaKey = timedMedia.getKey();
            downloadTask = new AttachmentDownloadTask(senderId, messageKey, messageType, mediaKey, timedMedia.getTimestamp(), isPrivate, generateTn);
        }
        SyncService.INSTANCE.downloadQueue.enqueue(downloadTask);
    }

    /**
     * Deletes only for starred messages that are not type 40, and every item must be a
     * ChatMessage. isMediaType arrives as a non-null Boolean, so resolveTypedFile picks one
     * folder: shared when true, private when false.
     */
    public void deleteMediaFiles(List<ComparablePlayable> messages) {
        for (ComparablePlayable item : messages) {
            ChatMessage msg = (ChatMessage) item;
            if (msg.starred && msg.group != 40) {
                File mediaFile = resolveTypedFile(msg.group, Boolean.valueOf(msg.isMediaType()), msg.contentKey);
                if (mediaFile != null) {
                    mediaFile.delete();
                }
            }
        }
    }

    /**
     * Missing files and failed deletes are ignored, and a null key does nothing.
     */
    public void deleteCachedFiles(String keyStr) {
        if (keyStr != null) {
            File tnFile = tnProfFile(keyStr);
            File profFile = profileFile(keyStr);
            tnFile.delete();
            profFile.delete();
        }
    }

    /**
     * Follows the same type mapping and null rules as typedCacheFile, but uses the private
     * folders.
     */
    public File privateTypedFile(byte messageType, String filename) {
        File messageFile = null;
        switch (messageType) {
            case 34:
                return new File(this.privateAudioDir, filename);
            case 35:
                return new File(this.privateVideoDir, filename);
            case 36:
                return new File(this.privateImageDir, filename);
            case 38:
                if (filename != null) {
                    return new File(this.privateImageDir, filename);
                }
                return messageFile;
            case 39:
                return new File(this.privateStickerDir, filename);
            case 42:
                return new File(this.privateVoiceDir, filename);
            case 43:
                return new File(this.privateDocumentDir, filename);
            default:
                return null;
        }
    }

    /**
     * For type 40, filePath holds a poll token. autoSync takes the stored poll's
     * record.group.hasFlag() and stays true when no poll is found. The upload runs when permission
     * 1028 is granted, or when autoSync ends false. Example: a found poll whose flag is false is
     * queued without the permission.
     */
    public void enqueueArt(EventBuffer.PendingJids addressBook, String filePath, byte messageType) {
        boolean autoSync = true;
        if (messageType == 40) {
            PollState pollState = (PollState) SyncService.INSTANCE.dbPollCentral.fetch(Token.parseTokenOrNull(filePath));
            if (pollState != null) {
                Template record = (Template) pollState.getRecord();
                autoSync = record.group.hasFlag();
            }
        }
        if (autoSync && !ActivityLauncher.checkPermissions(1028)) {
            return;
        }
        Task uploadTask = messageType == 40 ? new PollUploadTask(addressBook, Token.parseTokenOrNull(filePath)) : new AttachmentUploadTask(addressBook, messageType, filePath);
        SyncService.INSTANCE.downloadQueue.enqueue(uploadTask);
    }

    /**
     * A null synced value tries the private file first, then returns the shared path whether or
     * not it exists. True picks shared and false private, neither checking existence.
     */
    public File resolveTypedFile(byte messageType, Boolean synced, String filePath) {
        if (synced == null) {
            File privateFile = privateTypedFile(messageType, filePath);
            if (privateFile.exists()) {
                return privateFile;
            }
            return typedCacheFile(messageType, filePath);
        }
        if (synced.booleanValue()) {
            return typedCacheFile(messageType, filePath);
        }
        return privateTypedFile(messageType, filePath);
    }

    public File subFile(String parentDir, String childDir, String filename) {
        return new File(categoryFile(parentDir, childDir), filename);
    }

    /**
     * Example: subFile("pack", "icons", "a.png") gives stickerCacheDir/pack/icons/a.png, joining
     * the names with "/" as given.
     */
    public File categoryFile(String parentDir, String dirName) {
        return new File(this.stickerCacheDir, parentDir + "/" + dirName);
    }

    /**
     * Copies the URI into "<name>~temp" beside the destination, then renames it into place. If the
     * first copy fails, nothing more happens. If the fallback copy fails, a toast is shown and the
     * temp file stays. The destination is returned regardless, so it may not exist.
     */
    public File moveToMediaDir(Uri sourceUri, String filename) {
        File destFile = mediaDirFile(sourceUri, filename);
        File parentDir = destFile.getParentFile();
        File tempFile = new File(parentDir, AndroidUtils.getFileName(sourceUri) + "~temp");
        if (AndroidUtils.saveFile(sourceUri, null, tempFile) && !tempFile.renameTo(destFile)) {
            // Rename failed, fall back to copying the temp file
            if (AndroidUtils.saveFile(null, tempFile, destFile)) {
                tempFile.delete();
            } else {
                AndroidUtils.showToast(R.string.str_could_not_read_media, new Object[0]);
            }
        }
        return destFile;
    }

    public boolean saveUriToFile(Uri sourceUri, File destFile) {
        // A source whose path contains the files directory's path is copied and then deleted, so
        // it is moved. Other URIs are copied and left in place. Any failed copy shows a toast and
        // returns false.
        if (AndroidUtils.getFilePathFromUri(sourceUri).contains(getFilesDirectory().getAbsolutePath())) {
            File sourceFile = new File(AndroidUtils.getFilePathFromUri(sourceUri));
            if (AndroidUtils.saveFile(null, sourceFile, destFile)) {
                sourceFile.delete();
                return true;
            }
        } else if (AndroidUtils.saveFile(sourceUri, null, destFile)) {
            return true;
        }
        AndroidUtils.showToast(R.string.str_could_not_read_media, new Object[0]);
        return false;
    }

    /**
     * Uses the same substring test as saveUriToFile, so any path merely containing the files
     * directory path also matches.
     */
    public boolean isUriInAppStorage(Uri sourceUri) {
        return AndroidUtils.getFilePathFromUri(sourceUri).contains(getFilesDirectory().getAbsolutePath());
    }

    public boolean isFileInAppStorage(File file) {
        return file.getAbsolutePath().contains(getFilesDirectory().getAbsolutePath());
    }
}
