/*
 * Result of matching poll votes across all contacts. It is written to a binary packet as a contact
 * count followed by each ContactLine appended inline. Each ContactLine carries identity, status,
 * vote time, a match count and an optional location. titleMap is kept on the object next to the
 * contacts, but toLine writes only the contacts.
 */
package com.weltatix.dto.http.web.poll;

import app.serialization.JsonEntity;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

import com.weltatix.model.poll.SyncLocationInfo;

import java.util.Collection;
import java.util.Map;

public class DtoPollVotesMatcherAllResult extends JsonEntity {
    public final Collection<ContactLine> contacts;
    public final Map<Token, String> titleMap;

    public DtoPollVotesMatcherAllResult(Map<Token, String> titleMap,
                                        Collection<ContactLine> contacts) {
        this.contacts = contacts;
        this.titleMap = titleMap;
    }

    @Override
    public ProtocolMarker toLine() {
        PacketBuilder packetBuilder = new PacketBuilder();
        // contacts must be non-null; an empty collection produces just the zero count.
        packetBuilder.appendInt(contacts.size());
        for (ContactLine contactLine : contacts) {
            contactLine.addTo(packetBuilder);
        }
        return packetBuilder;
    }

    public static class ContactLine extends JsonEntity {
        public final Token contactId;
        public final String name;

        public final String photoId;
        public final int matchCount;

        public final String status;
        public final long voteTime;
        public final SyncLocationInfo location;

        /**
         * The constructor takes matchCount last, but addTo writes it before the location flag.
         * Keep the wire order in addTo when editing either one.
         */
        public ContactLine(Token contactId, String name, String photoId, String status,
                           long voteTime, SyncLocationInfo location, int matchCount) {
            this.contactId = contactId;
            this.name = name;
            this.photoId = photoId;
            this.status = status;
            this.voteTime = voteTime;
            this.location = location;
            this.matchCount = matchCount;
        }

        @Override
        public ProtocolMarker addTo(ProtocolMarker line) {
            PacketBuilder packetBuilder = (PacketBuilder) line;
            packetBuilder.appendId(contactId);
            packetBuilder.appendString(name);
            packetBuilder.appendString(photoId);
            packetBuilder.appendString(status);
            packetBuilder.appendLong(voteTime);
            packetBuilder.appendInt(matchCount);
            // Writes presence byte 0 when there is no location, or 1 followed by the location's
            // own fields.
            if (location == null) {
                packetBuilder.appendByte((byte) 0);
            } else {
                packetBuilder.appendByte((byte) 1);
                location.addTo(packetBuilder);
            }
            return packetBuilder;
        }
    }
}
