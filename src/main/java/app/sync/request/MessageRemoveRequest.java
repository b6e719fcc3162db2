/*
 * Sends the chat id, then the message count, then each message's content and size as one pair, so
 * the count tells the reader how many pairs follow.
 */
package app.sync.request;

import app.chat.store.ChatMessage;
import app.media.ComparablePlayable;
import app.token.Token;
import contact.ProtocolMarker;

/**
 * Deletes messages for everyone in a chat. Each message is named by the device that sent it and
 * its id there.
 */
public class MessageRemoveRequest extends Rpc.RpcBase {
    public final Token chatId;
    public final ComparablePlayable[] messages;

    public MessageRemoveRequest(long rpcId, Token chatId, ComparablePlayable[] messages) {
        super(rpcId, "v1/messageRemove", String.valueOf(chatId));
        this.chatId = chatId;
        this.messages = messages;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        output.appendId(this.chatId);
        output.appendInt(this.messages.length);
        for (ComparablePlayable item : this.messages) {
            // Every item must be a ChatMessage; any other ComparablePlayable fails the cast, and a
            // null array fails at its length.
            ChatMessage message = (ChatMessage) item;
            output.appendContact(message.content);
            output.appendLong(message.size);
        }
        return true;
    }
}
