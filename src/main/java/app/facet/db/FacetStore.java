/*
 * Thread-safe in-memory map of facets keyed by token, kept in insertion order. Puts require a
 * saved record, one with a positive row id. Removing an entry, or replacing it with one under a
 * different key, deletes the attachment files cached under the old key.
 */
package app.facet.db;

import app.notify.contact.ContactEntry;
import app.sync.model.ChatItem;
import app.sync2.SyncService;
import app.token.Token;
import app.util.TextBuilder;
import app.util.TextUtils2;
import app.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FacetStore {

    public Map<Token, ChatItem> facets = new LinkedHashMap<>();

    public synchronized ChatItem getFacet(Token facetId) {
        return facets.get(facetId);
    }

    public synchronized ChatItem removeFacet(Token facetId) {
        SyncService.updateUiThreadFlag();
        ChatItem item = facets.remove(facetId);
        if (item != null) {
            final String key = item.getKey();
            SyncService.INSTANCE.attachmentCache.deleteCachedFiles(key);
        }
        return item;
    }

    public synchronized void putFacet(ChatItem facet) {
        SyncService.updateUiThreadFlag();
        // Only records that already have a database row are accepted; upsertFacet and loadAll set
        // the row id before calling.
        Utils.assertTrue(((ContactEntry) facet).rowId > 0L);
        Token facetId = ((ContactEntry) facet).contactId;
        ChatItem prevFacet = facets.put(facetId, facet);

        if (prevFacet != null) {
            final String prevKey = prevFacet.getKey();
            final String thisKey = facet.getKey();
            // Cached files are kept when the old key is null or equals the new one, so re-saving a
            // facet under the same key keeps its files.
            if (!(prevKey == null || Utils.equalsSafe((Object) prevKey, (Object) thisKey))) {
                SyncService.INSTANCE.attachmentCache.deleteCachedFiles(prevKey);
            }
        }
    }

    public synchronized void clear() {
        facets.clear();
    }

    /**
     * Writes the map in insertion order as a table with the given header and columns.
     */
    public synchronized void dumpTo(TextBuilder sb, String header, List<String> columns) {
        TextUtils2.writeMapTable(facets, sb, header, columns);
    }

}
