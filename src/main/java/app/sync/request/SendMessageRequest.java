/*
 * Sends a message for a chat to phone numbers or emails. It writes the chat id, then the phone
 * numbers, then the emails, each string as one field. The intent gets the chat id under "ChatId"
 * and the phone numbers under "phoneNumbers".
 */
package app.sync.request;

import android.content.Intent;

import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.token.Token;

public class SendMessageRequest extends Rpc.RpcBase {
    public Token chatId;
    public String emails;
    public String phoneNumbers;

    public SendMessageRequest(long rpcId, Token chatId, String phoneNumbers, String emails) {
        super(rpcId, "v1/sendMessageToPhonesOrEmails", String.valueOf(chatId));
        this.chatId = chatId;
        this.phoneNumbers = phoneNumbers;
        this.emails = emails;
    }

    @Override
    public boolean writeRequest(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(this.chatId);
        builder.appendString(this.phoneNumbers);
        builder.appendString(this.emails);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", this.chatId);
        intent.putExtra("phoneNumbers", this.phoneNumbers);
    }
}
