package app.db.roster;

import app.localdb.storage.SetKind;

public class RosterSingleFacet extends RosterBase {

    /**
     * Roster code 106 with kind singleFacet; it adds nothing beyond RosterBase.
     */
    public RosterSingleFacet() {
        super((byte) 106, SetKind.singleFacet);
    }

    @Override
    public String getName() {
        return "DbRosterSingleFacet";
    }
}
