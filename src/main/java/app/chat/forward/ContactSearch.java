/*
 * Parses the enterprise contact search reply into contact entries and hands them to the listener
 * set as this request's callback, together with the event code taken from the intent. The reply is
 * read as a count followed by id-and-record pairs. A missing or empty input still delivers an
 * empty list.
 */
package app.chat.forward;

import android.content.Intent;

import app.binary.ByteReader;
import app.notify.contact.ChatContact;
import app.notify.contact.ContactEntry;
import app.token.Token;
import com.weltatix.dto.entity.DtoSignal;
import contact.DataInput;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer to the enterprise contact search (EnterpriseContactsRequest): a count, then for each
 * contact its id and record. The list goes to the screen with the request's event code.
 */
public class ContactSearch extends ApiRequest {

    public ContactSearch() {
        super("v1/enterpriseGetAllContacts");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if (!(this.callback instanceof ContactSearchListener)) {
            return;
        }
        List<ContactEntry> contacts = new ArrayList<>();
        if (in != null && in.hasRemaining()) {
            ByteReader reader = (ByteReader) in;
            int count = reader.readInt();
            // Stops early if the stream runs out before count entries are read. A zero or negative
            // count reads nothing.
            for (int k = 0; k < count && reader.hasRemaining(); k++) {
                Token contactId = reader.readId();
                contacts.add(new ChatContact(contactId, reader));
            }
        }
        ((ContactSearchListener) this.callback).deliver(i, i.getIntExtra("EventCode", 0), contacts);
    }

    public interface ContactSearchListener {
        void deliver(Intent data, int eventCode, List<ContactEntry> contactList);

        void onSignal(DtoSignal signal);
    }
}
