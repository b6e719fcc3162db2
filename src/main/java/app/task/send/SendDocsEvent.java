/*
 * Runs as a foreground task: doWork copies the picked uri into a fresh file, builds the metadata
 * packet from the copy and hands both to BatchSendRunnable on the normal queue. A failed copy
 * removes the task, and nothing is sent.
 */
package app.task.send;

import app.binary.PacketBuilder;
import app.chat.send.DocumentItem;
import app.sync2.SyncService;
import app.task.core.ForegroundTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;

import java.io.File;

/**
 * Sends a picked document to every recipient: the file is copied into the document folder, then
 * BatchSendRunnable creates one type 43 message per recipient.
 */
public class SendDocsEvent extends Task implements ForegroundTask {

    public final Token[] recipients;
    public final DocumentItem item;
    public final byte[] metadata;

    public SendDocsEvent(Token[] recipients, DocumentItem item) {
        // The task key is built from the document's uri as a string.
        super(TaskPriority.IMMEDIATE, new TaskKey("TaskDocumentSend", String.valueOf(item.uri)));
        this.recipients = recipients;
        this.item = item;
        // The payload is taken once, at construction, and kept in metadata.
        this.metadata = item.getPayload();
    }

    @Override
    public void doWork() {
        // The name is the current time in milliseconds plus the extension; for example, 123456 and
        // "pdf" give "123456.pdf", and a null extension gives just the number.
        String name = System.currentTimeMillis() + (item.extension == null ? "" : "." + item.extension);
        File file = SyncService.INSTANCE.attachmentCache.resolveTypedFile((byte) 43, Boolean.TRUE, name);
        // A failed copy takes the task off the queue, so no message is built for a file that was
        // not stored.
        if (!SyncService.INSTANCE.attachmentCache.saveUriToFile(item.uri, file)) {
            removeFromQueue();
            return;
        }
        // Layout read by CachedImage and shown by FileHolder: version byte 1, file name, file
        // size, display name, extension and mime type; no preview follows.
        PacketBuilder builder = new PacketBuilder();
        builder.appendByte((byte) 1);
        builder.appendString(file.getName());
        // The size is read after the copy, so it is the length of the stored copy.
        builder.appendLong(file.length());
        builder.appendString(item.fileName);
        builder.appendString(item.extension);
        builder.appendString(item.mimeType);
        SyncService.postNormal("TaskDocumentSend.sendDocumentMessages", new BatchSendRunnable(this, builder.toBytes()));
    }

    @Override
    public String getTaskName() {
        return "TaskDocumentSend";
    }
}
