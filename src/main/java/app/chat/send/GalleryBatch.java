/*
 * Groups several gallery files, either all images or all videos, under type byte 0 and sends them
 * as individual items. The paths come either from a File collection or from the DocGallery extras
 * of an Intent. sendAll turns each path into an ImageItem or VideoItem through createItems and
 * lets each one send itself, with all of them sharing one message.
 */
package app.chat.send;

import android.content.Intent;
import android.net.Uri;

import app.media.ComparablePlayable;
import app.token.Token;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public class GalleryBatch extends MessageSender {
    public boolean hasImages;
    public String[] filePaths;

    public GalleryBatch(boolean hasPics, Collection<File> fileResults, ComparablePlayable heapObject) {
        super((byte) 0);
        this.message = heapObject;
        this.hasImages = hasPics;
        this.filePaths = new String[fileResults.size()];

        int pos = 0;
        Iterator<File> pathIterator = fileResults.iterator();

        while (pathIterator.hasNext()) {
            File currentFile = pathIterator.next();
            filePaths[pos] = currentFile.getAbsolutePath();
            ++pos;
        }

    }

    @Override
    public boolean sendAll(Token[] recipientKeys) {
        MessageSender[] senders = this.createItems();
        int count = senders.length;

        for (int index = 0; index < count; ++index) {
            MessageSender sender = senders[index];
            // Stops at the first item that fails, and the items before it have already been handed
            // off.
            if (!sender.sendAll(recipientKeys)) {
                return false;
            }
        }

        return true;
    }


    public MessageSender[] createItems() {
        MessageSender[] mediaSendArray = new MessageSender[filePaths.length];
        int i = 0;

        while (i < mediaSendArray.length) {
            File mediaFile = new File(filePaths[i]);
            mediaSendArray[i] = hasImages ? new ImageItem(Uri.fromFile(mediaFile), message) : new VideoItem(mediaFile, message);
            ++i;
        }

        return mediaSendArray;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when the batch holds no paths.
     */
    public File getFirstFile() {
        return new File(filePaths[0]);
    }

    public GalleryBatch(Intent source, ComparablePlayable heapObject) {
        super((byte) 0);
        this.message = heapObject;
        // Missing extras give hasImages true and a null filePaths, which createItems would then
        // dereference.
        hasImages = source.getBooleanExtra("DocGallery.HasImages", true);
        filePaths = source.getStringArrayExtra("DocGallery.FileList");
    }

    @Override
    public boolean isBusy() {
        return true;
    }
}
