/*
 * Stores contacts as serialized bytes keyed by the contact id's string and caches parsed KeyHolder
 * objects in memory. The map holds at most 10000 entries and evicts the oldest-inserted first.
 * storeSnapContact writes and then parses into the map. getSnapContact tries the map, then the
 * disk, and on a disk hit parses and caches the result.
 */
package app.cache.store;

import app.binary.PacketBuilder;
import app.cache.base.BaseDiskCache;
import app.notify.contact.ContactCentral;
import app.notify.contact.ContactEntry;
import app.sync.model.KeyHolder;
import app.sync.model.Starred;
import app.sync.model.SyncItem;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import java.util.LinkedHashMap;
import java.util.Map;

public class SnapContactCache extends BaseDiskCache {

    public Map<String, KeyHolder> snapContacts = new LinkedHashMap<String, KeyHolder>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, KeyHolder> eldest) {
            return size() > 10000;
        }
    };

    public void addContact(Starred entry) {
        // The entry must be a ContactEntry and its descriptor a PacketBuilder, or these casts
        // throw ClassCastException.
        String key = ((ContactEntry) entry).contactId.toString();
        storeSnapContact(key, ((PacketBuilder) entry.getDescriptor()).toBytes());
    }

    public void storeSnapContact(String key, byte[] value) {
        writeBytes(key, value);
        // The value is parsed again here so the map holds the same form that getSnapContact builds
        // from disk.
        if (value != null) {
            SyncItem contact = ContactCentral.createEntry(ActivityLauncher.readBuffer(value));
            KeyHolder contactKey = new KeyHolder(Token.parseTokenOrNull(key));
            contactKey.item = contact;
            snapContacts.put(key, contactKey);
        }
    }

    public KeyHolder getSnapContact(String key) {
        try {
            KeyHolder keyHolder = snapContacts.get(key);
            if (keyHolder == null) {
                final byte[] value = readBytes(key);
                if (value != null) {
                    final SyncItem value2 = ContactCentral.createEntry(ActivityLauncher.readBuffer(value));
                    keyHolder = new KeyHolder(Token.parseTokenOrNull(key));
                    keyHolder.item = value2;
                    snapContacts.put(key, keyHolder);
                } else {
                    keyHolder = null;
                }
            }
            return keyHolder;
        } catch (Exception e) {
            AppLogger.logError(e, "DiskCacheSnapContact.getSnapContact failed");
            return null;
        }
    }
}
