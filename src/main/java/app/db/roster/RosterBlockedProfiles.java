/*
 * Roster with code 61 and kind blockedProfiles; it only answers whether a user token's profile is
 * blocked.
 */
package app.db.roster;

import app.localdb.storage.SetKind;
import app.sync.model.Tagged;
import app.token.Token;
import contact.ProtocolConstants;

public class RosterBlockedProfiles extends RosterBase {

    public RosterBlockedProfiles() {
        super((byte) 61, SetKind.blockedProfiles);
    }

    @Override
    public String getName() {
        return "DbRosterBlockedProfiles";
    }

    /**
     * Any token that is not a user token is reported as not blocked and never looked up.
     */
    public synchronized boolean isProfileBlocked(final Token token) {
        if (ProtocolConstants.isUserToken(token)) {
            final Tagged filter = getFilter();
            return ((RosterFilter) filter).isBlocked(token);
        }
        return false;
    }
}
