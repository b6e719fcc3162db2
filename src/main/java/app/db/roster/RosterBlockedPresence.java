/*
 * Roster with code 62 and kind blockedPresence; it only answers whether a user token's presence is
 * blocked.
 */
package app.db.roster;

import app.localdb.storage.SetKind;
import app.sync.model.Tagged;
import app.token.Token;
import contact.ProtocolConstants;

public class RosterBlockedPresence extends RosterBase {

    public RosterBlockedPresence() {
        super((byte) 62, SetKind.blockedPresence);
    }

    @Override
    public String getName() {
        return "DbRosterBlockedPresence";
    }

    /**
     * Any token that is not a user token returns false without reading the filter.
     */
    public synchronized boolean isPresenceBlocked(final Token token) {
        if (ProtocolConstants.isUserToken(token)) {
            final Tagged filter = getFilter();
            return ((RosterFilter) filter).isBlocked(token);
        }
        return false;
    }
}
