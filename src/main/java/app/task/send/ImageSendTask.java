/*
 * Sends an image to one or more chats. The work step first makes a private copy of the picked
 * image in the attachment cache, then builds a descriptor with the copy's name, size and pixel
 * dimensions plus a blurred JPEG preview. It finally posts a runnable that creates one message per
 * recipient and ends the task. Every failure path deletes the output file and removes the task
 * without sending anything.
 */
package app.task.send;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.binary.PacketBuilder;
import app.image.loader.BitmapLoader;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.task.core.ForegroundTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;
import app.ui.AndroidUtils;
import app.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageSendTask extends Task implements ForegroundTask {

    public Uri uri;
    public Token[] recipients;
    public final byte[] payload;
    public boolean isGif;

    public ImageSendTask(Token[] recipients, Uri uri, byte[] payload) {
        // The task key holds the output file: a random id in the typed private cache, with ".gif"
        // or ".jpg" chosen by isGifUri. isGifUri runs here and again for the field below, so both
        // calls must agree.
        super(TaskPriority.HIGH, new TaskKey("TaskImageSend",
                SyncService.INSTANCE.attachmentCache.privateTypedFile((byte) 36,
                        AndroidUtils.generateRandomId() + (isGifUri(uri) ? ".gif" : ".jpg"))));
        this.uri = uri;
        this.recipients = recipients;
        this.payload = payload;
        this.isGif = isGifUri(uri);
    }

    @Override
    public void cancel() {
    }

    @Override
    public String getTaskName() {
        return "TaskImageSend";
    }

    @Override
    public void doWork() {
        File file = getOutputFile();
        // If the output file already exists, nothing is loaded or sent; control falls through to
        // deleting it and ending the task.
        if (!file.exists()) {
            Bitmap bitmap = BitmapLoader.loadBitmap(uri, 1280);
            if (bitmap != null) {
                // Images from outside app storage that are not GIFs are re-encoded from the loaded
                // bitmap. GIFs and files already in app storage are copied byte for byte instead,
                // so animation and the original encoding are kept.
                if (!SyncService.INSTANCE.attachmentCache.isUriInAppStorage(uri) && !isGif) {
                    if (AndroidUtils.saveBitmap(bitmap, file, ".nomedia")) {
                        sendScaledImage(bitmap);
                        return;
                    }
                } else if (SyncService.INSTANCE.attachmentCache.saveUriToFile(uri, file)) {
                    sendScaledImage(bitmap);
                    return;
                }
                // Only reached when saving or copying failed, so the bitmap is freed before the
                // cleanup below.
                bitmap.recycle();
            }
        }
        // Nothing was sent: drop the output file
        FileUtils.deleteFile(getOutputFile());
        removeFromQueue();
    }

    /**
     * The width and height come from the loaded bitmap, not from the stored file. The preview is a
     * blurred copy compressed as JPEG at quality 70.
     */
    public final void sendScaledImage(Bitmap source) {
        File file = getOutputFile();
        final String name = file.getName();
        final long fileSize = file.length();
        final int width = source.getWidth();
        final int height = source.getHeight();
        Bitmap bitmap = AndroidUtils.blurBitmap(source);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        final byte[] bytes = stream.toByteArray();
        final PacketBuilder builder = new PacketBuilder();
        // Descriptor layout: byte 1, file name, file length, width, height, then the preview
        // bytes.
        builder.appendByte((byte) 1);
        builder.appendString(name);
        builder.appendLong(fileSize);
        builder.appendInt(width);
        builder.appendInt(height);
        builder.appendBytes(bytes);
        final byte[] messageBytes = builder.toBytes();
        // The source bitmap is freed only after its size was read and the blurred copy made.
        source.recycle();
        SyncService.postNormal("TaskImageSend.doAccept", new Runnable() {
            @Override
            public void run() {
                for (Token chatId : recipients) {
                    SyncService.INSTANCE.messages.createMessage(chatId, (byte) 36, (byte) 0, messageBytes, payload, null, null);
                    SyncService.INSTANCE.loadTracker.broadcastMessagesRefresh(chatId, "MessageNew");
                }
                SyncCentral.sendUnsentMessages();
                // Removal happens inside the posted runnable, so the task stays queued until every
                // recipient's message exists.
                removeFromQueue();
            }
        });
    }

    /**
     * For content URIs the resolver's MIME type is mapped to an extension; for example, image/gif
     * maps to gif and returns true. For other URIs the extension is read from the URI text, so a
     * path ending in .gif returns true. A null scheme skips straight to the URI text check.
     */
    public static boolean isGifUri(Uri uri) {
        Boolean variable = false;
        if (uri.getScheme() != null && uri.getScheme().contains("content")) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(SyncService.INSTANCE.context.getContentResolver().getType(uri));
            if (extension != null && extension.toLowerCase().endsWith("gif")) {
                variable = true;
            } else {
                variable = false;
            }
        } else if (MimeTypeMap.getFileExtensionFromUrl(uri.toString()).equals("gif")) {
            variable = true;
        }
        return variable;
    }

    public File getOutputFile() {
        return key.getFile();
    }
}
