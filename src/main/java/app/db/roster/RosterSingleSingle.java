/*
 * Roster with code 63 and kind singleSingle that answers whether a user token appears in its block
 * filter.
 */
package app.db.roster;

import app.localdb.storage.SetKind;
import app.sync.model.Tagged;
import app.token.Token;
import contact.ProtocolConstants;

public class RosterSingleSingle extends RosterBase {

    public RosterSingleSingle() {
        super((byte) 63, SetKind.singleSingle);
    }

    @Override
    public String getName() {
        return "DbRosterSingleSingle";
    }

    /**
     * Any token that is not a user token returns false before the filter is read.
     */
    public synchronized boolean isSingleBlocked(final Token token) {
        if (ProtocolConstants.isUserToken(token)) {
            final Tagged filter = getFilter();
            return ((RosterFilter) filter).isBlocked(token);
        }
        return false;
    }
}
