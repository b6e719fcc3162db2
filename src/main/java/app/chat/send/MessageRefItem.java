/*
 * Refers to an existing poll record by its key under type byte 40. encodePayload looks the poll up
 * in dbPollCentral and emits its type code and key. It returns null when the recipient may not
 * receive it or the poll is not found. getReplyTo returns the poll record's keys, and
 * getForwardedFrom returns the optional second key.
 */
package app.chat.send;

import app.binary.PacketBuilder;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync2.SyncService;
import app.token.Token;

public class MessageRefItem extends MessageSender.SendTask {
    public Token messageKey;
    public Token replyTo;

    public MessageRefItem(Token messageKey) {
        super((byte) 40, false);
        this.messageKey = messageKey;
    }

    public MessageRefItem(Token messageKey, Token replyTo) {
        super((byte) 40, false);
        this.messageKey = messageKey;
        this.replyTo = replyTo;
    }

    @Override
    public byte[] encodePayload(Token recipientKey) {
        // Nothing is sent to a type-five recipient. A type-four recipient gets the payload only
        // when the referenced message is itself type five.
        if (recipientKey.isTypeFive() || (recipientKey.isTypeFourOrFive() && !messageKey.isTypeFive())) {
            return null;
        }

        PollStateView template = SyncService.INSTANCE.dbPollCentral.fetch(messageKey);
        if (template != null) {
            byte typeCode = ((PollState) template).getPollType();
            Token messageKey = this.messageKey;

            PacketBuilder builder = new PacketBuilder()
                    .appendByte((byte) 1)
                    .appendByte(typeCode)
                    .appendId(messageKey);

            return builder.toBytes();
        }

        return null;
    }

    @Override
    public Token getReplyTo() {
        PollStateView data = SyncService.INSTANCE.dbPollCentral.fetch(messageKey);
        return (data != null ? ((Template) ((PollState) data).getRecord()).getKeys() : null);
    }

    @Override
    public Token getForwardedFrom() {
        return replyTo;
    }
}
