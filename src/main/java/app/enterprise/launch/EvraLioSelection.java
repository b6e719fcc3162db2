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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits contacts in the response into enabled items (on the block list or the single user) and
 * pending items; every item is also indexed by id.
 */
public class EvraLioSelection {
    public final List <SyncItem> enabledItems = new ArrayList<> ();
    public final List <SyncItem> pendingItems = new ArrayList<> ();

    public final Map <Token, SyncItem> itemsById = new HashMap<> ();

    public EvraLioSelection (DataInput idata, Token enterpriseId) {
        ByteReader data = (ByteReader) idata;

        int size = data.readInt ();
        for (int i = 0; i < size; ++i) {
            SyncItem item = ContactCentral.createEntry (data.readBuffer ());

            Token contactId = ((ContactEntry) item).contactId;
            // Enabled items are not written to the disk cache; only pending items are.
            if (SyncService.INSTANCE.rosterSingleSingle.isSingleBlocked (contactId) || ((Token.equalsNullSafe (ActivityLauncher.getSingleUserId (), contactId)))) {
                enabledItems.add (item);
            } else {
                DiskCaches dcacheManager = SyncService.INSTANCE.cacheManager;
                if (dcacheManager != null) {
                    // Caching is skipped when the cache manager is absent, but the item is still
                    // listed.
                    dcacheManager.channelPollCaches.writeBytes (contactId.toString (), ((PacketBuilder) item.getDescriptor ()).toBytes ());
                }

                pendingItems.add (item);
            }

            // A repeated id replaces the earlier map entry, while both copies stay in the lists.
            itemsById.put (contactId, item);
        }

    }

}
