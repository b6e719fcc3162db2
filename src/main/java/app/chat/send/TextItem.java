/*
 * Sends plain text under type byte 32, trimming it first. Null or whitespace-only input becomes
 * null, for which encodePayload returns null instead of bytes; for example, "  hi " is sent as the
 * UTF-8 bytes of hi.
 */
package app.chat.send;

import app.media.ComparablePlayable;
import app.token.Token;
import app.util.TextUtils2;

public class TextItem extends MessageSender.SendTask {
    public final String text;

    public TextItem(String message, ComparablePlayable heapObject) {
        super((byte) 32);

        this.message = heapObject;

        if (message != null) {
            message = message.trim();

            if (message.isEmpty()) {
                message = null;
            }
        }

        this.text = message;
    }

    @Override
    public byte[] encodePayload(Token recipientKey) {
        return this.text == null ? null : TextUtils2.utf8Bytes(this.text);
    }
}
