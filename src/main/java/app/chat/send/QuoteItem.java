/*
 * Sends a quoted item under type byte 41. Unlike the other packets here, the payload has no
 * leading byte and holds just the item name and its key as text.
 */
package app.chat.send;

import app.binary.PacketBuilder;
import app.library.tree.ItemEntry;
import app.media.ComparablePlayable;
import app.token.Token;

public class QuoteItem extends MessageSender.SendTask {
    public ItemEntry quote;

    public QuoteItem(ItemEntry chatMode, ComparablePlayable heapObject) {
        super((byte) 41);
        this.quote = chatMode;
        this.message = heapObject;
    }

    @Override
    public byte[] encodePayload(Token recipientKey) {
        PacketBuilder builder = new PacketBuilder()
                .appendString(quote.name)
                .appendString(quote.key.toString());

        return builder.toBytes();
    }
}
