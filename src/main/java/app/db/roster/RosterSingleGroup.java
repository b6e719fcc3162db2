/*
 * Roster with code 65 and kind singleGroup whose listGroups builds the set of known groups that
 * both group filter classes use during onLoad.
 */
package app.db.roster;

import app.localdb.storage.SetKind;
import app.sync2.SyncCentral;
import app.token.Token;
import contact.ProtocolConstants;

import java.util.LinkedHashSet;
import java.util.Set;

public class RosterSingleGroup extends RosterBase {

    public RosterSingleGroup() {
        super((byte) 65, SetKind.singleGroup);
    }

    @Override
    public String getName() {
        return "DbRosterSingleGroup";
    }

    public Set<Token> listGroups() {
        // LinkedHashSet keeps stored tokens before pinned ones and keeps a token found in both
        // sources only once. For example, a stored [G1, U1] and pinned [G2, G1] give [G1, G2] when
        // G1 and G2 are multicast and U1 is not.
        Set<Token> tokens = new LinkedHashSet<>();
        final RosterFilter filter = (RosterFilter) getFilter();
        for (Token token : filter.getUsers()) {
            // Only group and channel tokens are returned, from both the stored filter and the pinned
            // contacts.
            if (ProtocolConstants.isMulticastToken(token))
                tokens.add(token);
        }

        for (Token token : SyncCentral.getPinnedContacts()) {
            if (ProtocolConstants.isMulticastToken(token))
                tokens.add(token);
        }
        return tokens;
    }
}
