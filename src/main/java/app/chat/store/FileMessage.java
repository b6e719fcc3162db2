package app.chat.store;

import app.media.SerializableItem;
import app.sync.model.SyncConstants;
import app.token.Token;

import java.io.File;

/**
 * Plain holder for a file message's fields.
 */
public class FileMessage implements SerializableItem {
    public byte type;
    public long timestamp;
    public long rowId;
    public File file;
    public Token chatJid;
    public byte status;
    public Token senderJid;

    /**
     * True exactly when the state (type) is one of an outgoing message.
     */
    public boolean isOutgoing() {
        return SyncConstants.isFileType(type);
    }
}
