/*
 * Foreground task for a video: it copies the source file into its folder unless it already sits
 * there, then compresses the thumbnail to JPEG. It posts RecipientSendRunnable with a packet of
 * the file's name, size and thumbnail, and a failed copy removes the task.
 */
package app.task.send;

import android.graphics.Bitmap;

import app.binary.PacketBuilder;
import app.sync2.SyncService;
import app.task.core.ForegroundTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Sends a video to every recipient: the file is copied into the video folder, then
 * RecipientSendRunnable creates one type 35 message per recipient with the thumbnail.
 */
public class SendVideoEvent extends Task implements ForegroundTask {

    public final Token[] recipients;
    public final Bitmap thumbnail;
    public final byte[] metadata;

    public SendVideoEvent(Token[] recipients, File file, Bitmap thumbnail, byte[] metadata) {
        // The source file is carried in the task key and read back in doWork.
        super(TaskPriority.IMMEDIATE, new TaskKey("TaskVideoSend", file));
        this.recipients = recipients;
        this.thumbnail = thumbnail;
        this.metadata = metadata;
    }

    @Override
    public void doWork() {
        File source = key.getFile();
        File file = SyncService.INSTANCE.attachmentCache.resolveTypedFile((byte) 35, Boolean.TRUE, source.getName());
        // If the resolved target is the source itself, no copy is made. Otherwise the copy goes
        // through a file uri, and a failure stops the send.
        if (!file.equals(source) && !SyncService.INSTANCE.attachmentCache.saveUriToFile(android.net.Uri.fromFile(source), file)) {
            removeFromQueue();
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality is 70 of 100. The thumbnail is used without a null check, so it must be present.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        // Layout read by ImageMessage: version byte 1, file name, file size, width, height and
        // the thumbnail.
        PacketBuilder builder = new PacketBuilder();
        builder.appendByte((byte) 1);
        builder.appendString(file.getName());
        builder.appendLong(file.length());
        // These are the thumbnail's dimensions, not the video's.
        builder.appendInt(thumbnail.getWidth());
        builder.appendInt(thumbnail.getHeight());
        builder.appendBytes(stream.toByteArray());
        SyncService.postNormal("TaskVideoSend.sendVideoMessages", new RecipientSendRunnable(this, builder.toBytes()));
    }

    @Override
    public String getTaskName() {
        return "TaskVideoSend";
    }
}
