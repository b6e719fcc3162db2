/*
 * Reuses DtoSigRosterUpdate's fields and packet layout, roster code then contact id, but is sent
 * under signal 101.
 */
package com.weltatix.dto.sig;

import app.token.Token;

public class DtoSigRosterNotAvailable extends DtoSigRosterUpdate {
    public static DtoSigRosterNotAvailable create(byte rosterCode, Token contactId) {
        DtoSigRosterNotAvailable dto = new DtoSigRosterNotAvailable();
        dto.rosterCode = rosterCode;
        dto.contactId = contactId;
        return dto;
    }

    // sig:'e'
    @Override public byte getSignal() { return 101; }

}
