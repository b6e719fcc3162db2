/*
 * Tells the server to leave a facet by sending its id to v1/facetExit. The request key is the id's
 * string form, so exits for the same facet share one key.
 */
package app.sync.request;

import app.token.Token;
import contact.ProtocolMarker;

public class FacetExitRequest extends Rpc.RpcBase {

    public final Token facetId;

    public FacetExitRequest(long id, Token facetId) {
        super(id, "v1/facetExit", String.valueOf(facetId));
        this.facetId = facetId;
    }

    @Override
    public boolean writeRequest(ProtocolMarker out) {
        out.appendId(facetId);
        return true;
    }
}
