/*
 * Sends a sticker to one or more chats. The sticker file is copied from the attachment cache's
 * folder tree into the typed private store at the same relative path. The work step then loads the
 * source image only to read its dimensions, packs folder, subfolder, name, size and dimensions
 * into a descriptor, and posts a StickerSendRunnable. If the file is missing or the copy or load
 * fails, the task just removes itself.
 */
package app.task.send;

import android.graphics.Bitmap;
import android.net.Uri;

import app.binary.PacketBuilder;
import app.image.loader.BitmapLoader;
import app.sync2.SyncService;
import app.task.core.ForegroundTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;
import app.ui.AndroidUtils;

import java.io.File;

public class StickerSendTask extends Task implements ForegroundTask {

    public Token[] recipients;
    public File file;
    public String folder;
    public String subfolder;
    public String fileName;
    public byte[] payload;

    public StickerSendTask(Token[] recipients, String folder, String subfolder, String fileName, byte[] payload) {
        // The key is a fresh random id, so sending the same sticker twice gives two separate
        // tasks.
        super(TaskPriority.HIGH, new TaskKey("TaskStickerSend", AndroidUtils.generateRandomId()));
        this.recipients = recipients;
        // Source location inside the attachment cache, resolved once when the task is built.
        this.file = SyncService.INSTANCE.attachmentCache.subFile(folder, subfolder, fileName);
        this.folder = folder;
        this.subfolder = subfolder;
        this.fileName = fileName;
        this.payload = payload;
    }

    @Override
    public void cancel() {
    }

    @Override
    public String getTaskName() {
        return "TaskStickerSend";
    }

    @Override
    public void doWork() {
        if (file.exists()) {
            // The copy keeps the folder/subfolder/fileName path under the typed private store, so
            // the descriptor's three strings locate it.
            File outputFile = SyncService.INSTANCE.attachmentCache.privateTypedFile((byte) 39, folder + "/" + subfolder + "/" + fileName);
            File outputFolder = outputFile.getParentFile();
            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }
            // The folder is checked again because mkdirs may have failed. The copy must succeed
            // before any descriptor is built.
            if (outputFolder.exists() && AndroidUtils.saveFile(null, file, outputFile)) {
                // The bitmap is used only for its width and height. The size and dimensions come
                // from the source file, not the copy.
                Bitmap bitmap = BitmapLoader.loadBitmap(Uri.fromFile(file), 1280);
                if (bitmap != null) {
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();
                    final long fileSize = file.length();
                    final String folder = this.folder;
                    final String subfolder = this.subfolder;
                    final String nameOfFile = this.fileName;

                    final byte[] bytes;
                    {
                        PacketBuilder builder = new PacketBuilder();
                        // Descriptor layout: byte 1, folder, subfolder, file name, file length,
                        // width, height.
                        builder.appendByte((byte) 1);
                        builder.appendString(folder);
                        builder.appendString(subfolder);
                        builder.appendString(nameOfFile);
                        builder.appendLong(fileSize);
                        builder.appendInt(width);
                        builder.appendInt(height);
                        bytes = builder.toBytes();
                    }
                    bitmap.recycle();
                    SyncService.postNormal("TaskStickerSend.doAccept", new StickerSendRunnable(this, bytes));
                    // Returning skips the removal below; the posted runnable ends the task after
                    // the messages are created.
                    return;
                }
            }
        }
        // Reached when the source is missing, the copy failed or the image could not be loaded.
        removeFromQueue();
    }

}
