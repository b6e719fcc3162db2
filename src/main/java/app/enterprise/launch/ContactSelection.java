package app.enterprise.launch;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.cache.store.DiskCaches;
import app.notify.contact.ContactCentral;
import app.notify.contact.ContactEntry;
import app.sync.model.SyncItem;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import contact.DataInput;

import java.util.ArrayList;

/**
 * Lists the contacts from a response, excluding the single user, and caches the packets of
 * contacts not on the block list.
 */
public class ContactSelection {
    public final ArrayList <SyncItem> items = new ArrayList<> ();

    public ContactSelection (DataInput idata, Token enterpriseId) {
        DiskCaches dcacheManager = SyncService.INSTANCE.cacheManager;
        ByteReader data = (ByteReader) idata;
        int size = data.readInt ();
        for (int i = 0; i < size; ++i) {
            SyncItem item = ContactCentral.createEntry (data.readBuffer ());

            Token contactId = ((ContactEntry) item).contactId;
            // The single user is excluded entirely: neither listed nor cached.
            if (Token.equalsNullSafe (contactId, ActivityLauncher.getSingleUserId ())) continue;

            items.add (item);

            // Cache the contact's packet
            if (!SyncService.INSTANCE.rosterSingleSingle.isSingleBlocked (contactId) && dcacheManager != null)
               dcacheManager.channelPollCaches.writeBytes (contactId.toString (), ((PacketBuilder) item.getDescriptor ()).toBytes ());
        }

    }

}
