/*
 * Sends an image referenced by URI with type byte 36, taking the extension from the URI text.
 * sendAll enqueues one ImageSendTask for all recipients with the URI and payload. describeFile
 * reports a stored copy's name, length and pixel size.
 */
package app.chat.send;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.form.content.RangePart;
import app.image.loader.BitmapLoader;
import app.media.ComparablePlayable;
import app.sync2.SyncService;
import app.task.send.ImageSendTask;
import app.token.Token;

import java.io.File;

public class ImageItem extends MessageSender {
    public final Uri uri;
    public final String extension;

    public ImageItem(Uri imagePath, ComparablePlayable heapObject) {
        super((byte) 36);

        this.message = heapObject;
        uri = imagePath;
        this.extension = MimeTypeMap.getFileExtensionFromUrl(imagePath.toString());
    }

    @Override
    public String getExtension() {
        return extension;
    }

    public String describeFile(File placeholder) {
        // Width and height are taken from the Options that loadBounds returns for the stored
        // copy's path.
        BitmapFactory.Options size = BitmapLoader.loadBounds(placeholder.getAbsolutePath());
        return new RangePart(placeholder.getName(), placeholder.length(), size.outWidth, size.outHeight).serialize();
    }

    @Override
    public boolean sendAll(Token[] recipientKeys) {
        SyncService.INSTANCE.downloadQueue.enqueue(new ImageSendTask(recipientKeys, uri, getPayload()));
        return true;
    }
}
