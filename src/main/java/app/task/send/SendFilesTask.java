/*
 * Foreground task that copies the picked audio uri into a new file with a time-based name and
 * writes a packet describing the copy. It then posts GroupSendRunnable with that packet; if the
 * copy fails, the task leaves the queue and nothing is sent.
 */
package app.task.send;

import app.binary.PacketBuilder;
import app.chat.send.AttachmentMessage;
import app.sync2.SyncService;
import app.task.core.ForegroundTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;

import java.io.File;

/**
 * Sends a picked audio file to every recipient: the file is copied into the audio folder, then
 * GroupSendRunnable creates one type 34 message per recipient.
 */
public class SendFilesTask extends Task implements ForegroundTask {

    public final Token[] recipients;
    public final AttachmentMessage item;
    public final byte[] metadata;

    public SendFilesTask(Token[] recipients, AttachmentMessage item) {
        // Keyed by the audio uri in string form.
        super(TaskPriority.IMMEDIATE, new TaskKey("TaskAudioSend", String.valueOf(item.uri)));
        this.recipients = recipients;
        this.item = item;
        this.metadata = item.getPayload();
    }

    @Override
    public void doWork() {
        // Uses the same time-based naming: milliseconds, plus "." and the extension when there is
        // one.
        String name = System.currentTimeMillis() + (item.extension == null ? "" : "." + item.extension);
        File file = SyncService.INSTANCE.attachmentCache.resolveTypedFile((byte) 34, Boolean.TRUE, name);
        if (!SyncService.INSTANCE.attachmentCache.saveUriToFile(item.uri, file)) {
            removeFromQueue();
            return;
        }
        // Layout read by CachedPhoto: version byte 1, file name, file size, title, artist, no art.
        PacketBuilder builder = new PacketBuilder();
        builder.appendByte((byte) 1);
        builder.appendString(file.getName());
        // This is the length of the copy just written, not of the source.
        builder.appendLong(file.length());
        builder.appendString(item.title);
        builder.appendString(item.artist);
        // A null byte array stands for the missing art in the packet.
        builder.appendBytes(null);
        // The runnable also receives this task, so it can reach recipients and metadata.
        SyncService.postNormal("TaskAudioSend.sendAudioMessages", new GroupSendRunnable(this, builder.toBytes()));
    }

    @Override
    public String getTaskName() {
        return "TaskAudioSend";
    }
}
