/*
 * Module that owns the in-memory facet store and the SQLite table behind it. onLoad refills the
 * store from the table, and onReset drops the table and replaces both objects with a fresh
 * database bound to a new empty store. createFacet reads an id from a packet and returns a record
 * only when it is a facet token.
 */
package app.facet.db;

import app.binary.ByteReader;
import app.sync.model.ChatItem;
import app.sync2.Module;
import app.token.Token;
import contact.DataInput;
import contact.ProtocolConstants;

public class FacetCentral extends Module {

    public FacetStore facetStore = new FacetStore();
    public FacetDatabase facetDb = new FacetDatabase(facetStore);

    public ChatItem findFacet(Token contactId) {
        return facetStore.getFacet(contactId);
    }

    @Override
    public void onLoad() {
        facetStore.clear();
        facetDb.loadAll();
    }

    @Override
    public void onReset() {
        facetDb.recreateTables();
        // The database is rebuilt after the store so that it holds the new store; findFacet reads
        // the field and so sees the empty one.
        facetStore = new FacetStore();
        facetDb = new FacetDatabase(facetStore);
    }

    public static ChatItem createFacet(DataInput dataInput) {
        // Consumes the id first, so FacetRecord reads the remaining fields from the same position.
        // Non-facet tokens return null.
        ByteReader inputStream = (ByteReader) dataInput;
        Token token = inputStream.readId();
        if (ProtocolConstants.isFacetToken(token)) {
            return new FacetRecord(token, dataInput);
        }
        return null;
    }

    @Override
    public String getName() {
        return "DbFacetCentral";
    }

}
