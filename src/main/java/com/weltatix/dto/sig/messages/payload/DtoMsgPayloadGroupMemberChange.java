/*
 * Holds the contact a group membership change refers to. The id is read only for types 53 and 54;
 * for other member-change types it is null. addTo writes only the id.
 */
package com.weltatix.dto.sig.messages.payload;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import contact.ProtocolMarker;

public class DtoMsgPayloadGroupMemberChange extends DtoMsgPayload {
    public final Token argContactId;

    public DtoMsgPayloadGroupMemberChange(byte type, byte[] payload) {
        super(payload);
        // only types 53 and 54 carry a contact id
        if (type == 53 || type == 54) {
            ByteReader buf = ActivityLauncher.readBuffer(payload);
            argContactId = Token.parseToken(buf);
        } else {
            argContactId = null;
        }
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendId(argContactId);
    }

}
