/*
 * Describes a shared contact as a send task with type byte 44. The constructor copies three
 * strings out of a LinkPreview and keeps the fallback text, and encodePayload packs all four into
 * one packet per recipient.
 */
package app.chat.send;

import app.binary.PacketBuilder;
import app.media.ComparablePlayable;
import app.media.LinkPreview;
import app.sync.model.FormattedText;
import app.token.Token;

public class ContactItem extends MessageSender.SendTask {
    public String text;
    public String name;
    public String phone;
    public String email;

    public ContactItem(LinkPreview contactDetails, String fallbackText, ComparablePlayable heapObject) {
        super((byte) 44);

        this.message = heapObject;
        this.text = fallbackText;
        // With no contact details, name, phone and email stay null and only the fallback text is
        // set.
        if (contactDetails != null) {
            this.name = contactDetails.imageUrl;
            this.phone = contactDetails.title;
            this.email = contactDetails.description;
        }

    }

    @Override
    public byte[] encodePayload(Token recipientKey) {
        String vcfEntry = name;
        String phoneNumber = phone;
        String eMail = email;
        String extraText = text;
        new FormattedText(extraText);

        // The packet is a leading byte 1, then name, phone, email and text in that order, so a
        // reader must take them in the same order.
        PacketBuilder builder = new PacketBuilder()
                .appendByte((byte) 1)
                .appendString(vcfEntry)
                .appendString(phoneNumber)
                .appendString(eMail)
                .appendString(extraText);

        return builder.toBytes();
    }
}
