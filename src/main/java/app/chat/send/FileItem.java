/*
 * Sends a local file with type byte 42. The constructor checks its length against the size limit,
 * and sendAll enqueues a separate AudioSendTask for each recipient and always reports success.
 */
package app.chat.send;

import app.media.ComparablePlayable;
import app.sync2.SyncService;
import app.task.send.AudioSendTask;
import app.token.Token;

import java.io.File;

public class FileItem extends MessageSender {
    public final File file;

    public FileItem(File file, ComparablePlayable heapObject) {
        super((byte) 42);

        this.message = heapObject;
        this.file = file;
        this.isSizeAllowed(file.length());
    }

    @Override
    public boolean sendAll(Token[] recipientKeys) {
        for (Token recipientKey : recipientKeys) {
            SyncService.INSTANCE.downloadQueue.enqueue(new AudioSendTask(recipientKey, this));
        }

        return true;
    }
}
