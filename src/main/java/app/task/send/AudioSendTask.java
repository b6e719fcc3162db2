/*
 * Queues an immediate-priority task keyed by the recorded audio file. Its work step reads the
 * file's name and length, packs them into a small descriptor and posts an AudioSendRunnable to the
 * sync service, which creates the message and then ends this task.
 */
package app.task.send;

import app.binary.PacketBuilder;
import app.chat.send.FileItem;
import app.sync2.SyncService;
import app.task.core.ForegroundTask;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.token.Token;

import java.io.File;

public class AudioSendTask extends Task implements ForegroundTask {

    public final byte[] payload;
    public Token message;

    public AudioSendTask(Token message, FileItem item) {
        super(TaskPriority.IMMEDIATE, new TaskKey("TaskRecordAudioSend", item.file));
        // The payload is taken from the item at construction and later passed unchanged as the
        // message's extra data.
        this.payload = item.getPayload();
        this.message = message;
    }

    @Override
    public void doWork() {
        File file = key.getFile();
        String name = file.getName();
        long fileSize = file.length();
        PacketBuilder builder = new PacketBuilder();
        // Descriptor layout: a leading byte 1, the file name, then the file length in bytes.
        builder.appendByte((byte) 1);
        builder.appendString(name);
        builder.appendLong(fileSize);
        byte[] messageBytes = builder.toBytes();
        // The queue entry stays until the posted runnable finishes, so the task is not ended here.
        SyncService.postNormal("TaskRecordAudioSend.sendAudioMessage", new AudioSendRunnable(this, messageBytes));
    }

    @Override
    public String getTaskName() {
        return "TaskRecordAudioSend";
    }

}
