/*
 * Carries poll votes grouped per contact and converts them to and from a binary packet. The outer
 * result writes the poll id, the type, the hasMore flag and a contact count, then lets each
 * ContactLine append itself. Each ContactLine writes its details and nests every OptionResult as a
 * separate message. The DataInput constructors read the same fields in the same order, so any
 * change to a writer must be mirrored in the matching reader.
 */
package com.weltatix.dto.http.web.poll;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.DataInput;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

import com.weltatix.model.poll.SyncLocationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DtoPollVotesBrowserResult extends JsonEntity {

    public Token pollId;

    /**
     * Written as a raw byte; verbose logging shows it through ProtocolConstants.messageTypeName.
     */
    public byte pollType;
    public boolean hasMore;
    public Collection<ContactLine> contacts;

    public DtoPollVotesBrowserResult(Token pollId, byte pollType, boolean hasMore,
                                     Collection<ContactLine> contacts) {
        this.pollId = pollId;
        this.pollType = pollType;
        this.hasMore = hasMore;
        this.contacts = contacts;
    }

    @Override
    public ProtocolMarker toLine() {
        PacketBuilder packetBuilder = new PacketBuilder();
        packetBuilder.appendId(pollId);
        packetBuilder.appendByte(pollType);
        // hasMore goes out as 1 or 0, and the reader decodes that byte with readBoolean.
        packetBuilder.appendByte((byte) (hasMore ? 1 : 0));
        // contacts must be non-null; this count tells the reader how many ContactLine records
        // follow.
        packetBuilder.appendInt(contacts.size());

        if (((DebugConfig) ActivityLauncher.jsonLogger).verbose) {
            packetBuilder.appendField("pollId", pollId);
            packetBuilder.appendField("pollType", ProtocolConstants.messageTypeName(pollType));
            packetBuilder.appendField("hasMore", hasMore);
            packetBuilder.appendField("contactCount", contacts.size());
        }

        // Contacts are appended straight into this packet rather than nested, so they follow the
        // header with no per-contact framing.
        for (ContactLine contactLine : contacts) {
            contactLine.addTo(packetBuilder);
        }
        return packetBuilder;
    }

    /**
     * Reads fields in exactly the order toLine writes them. The same reader is passed to every
     * contact because the contacts were written inline.
     */
    public DtoPollVotesBrowserResult(DataInput dataInput) {
        ByteReader reader = (ByteReader)dataInput;
        this.pollId = reader.readId();
        this.pollType = reader.readByte();
        this.hasMore = reader.readBoolean();

        int contactCount = reader.readInt();
        this.contacts = new ArrayList<>(contactCount);
        for (int i = 0; i < contactCount; i++) {
            this.contacts.add(new ContactLine(reader));
        }
    }

    /**
     * One vote by a contact: the option index, free-text input, the vote time in epoch
     * milliseconds and an optional location.
     */
    public static class OptionResult extends JsonEntity {
        public final int optionIndex;
        public final String input;
        public final long voteTime;
        public final SyncLocationInfo location;

        public OptionResult(int optionIndex, String input, long voteTime, SyncLocationInfo
                location) {
            this.optionIndex = optionIndex;
            this.input = input;
            this.voteTime = voteTime;
            this.location = location;
        }
        @Override
        public ProtocolMarker toLine() {
            PacketBuilder packetBuilder = new PacketBuilder();
            packetBuilder.appendInt(optionIndex);
            packetBuilder.appendString(input);
            packetBuilder.appendLong(voteTime);

            if (((DebugConfig) ActivityLauncher.jsonLogger).verbose) {
                packetBuilder.appendField("optionIndex", optionIndex);
                packetBuilder.appendField("input", input);
                packetBuilder.appendField("voteTime", new Date(voteTime));
            }

            // A presence byte precedes the location: 0 means none, and 1 means the location's own
            // fields follow.
            if (location == null) {
                packetBuilder.appendByte((byte) 0);
            } else {
                packetBuilder.appendByte((byte) 1);
                location.addTo(packetBuilder);
            }
            return packetBuilder;
        }

        public OptionResult(DataInput dataInput) {
            ByteReader reader = (ByteReader) dataInput;
            this.optionIndex = reader.readInt();
            this.input = reader.readString();
            this.voteTime = reader.readLong();
            // Mirrors the presence byte written by toLine. With no location the field is set to
            // null explicitly, because a final field must be assigned on every path.
            if (reader.readBoolean()) {
                this.location = new SyncLocationInfo(reader);
            } else {
                this.location = null;
            }
        }
    }

    /**
     * One contact's votes. results starts empty and grows through addOptionResult, so the options
     * are serialised in the order they were added.
     */
    public static class ContactLine extends JsonEntity {
        public final Token contactId;
        public String name;

        public String photoId;
        public final List<OptionResult> results;

        public void addOptionResult(OptionResult result) {
            results.add(result);
        }

        @Override
        public ProtocolMarker addTo(ProtocolMarker line) {
            PacketBuilder packetBuilder = (PacketBuilder) line;
            packetBuilder.appendId(contactId);
            packetBuilder.appendString(name);
            packetBuilder.appendString(photoId);
            // Example: a contact with two results writes the id, name and photoId, then the int 2,
            // then two nested option messages.
            packetBuilder.appendInt(results.size());

            if (((DebugConfig) ActivityLauncher.jsonLogger).verbose) {
                packetBuilder.appendField("contactId", contactId);
                packetBuilder.appendField("name", name);
                packetBuilder.appendField("photoId", photoId);
                packetBuilder.appendField("optionCount", results.size());
            }

            for (OptionResult result : results) {
                // Each option is serialised into its own packet and nested, which is why the
                // reader pulls it back with readBuffer.
                packetBuilder.appendMessage(result.toLine());
            }
            return packetBuilder;
        }

        /**
         * name and photoId stay null until setDetails is called.
         */
        public ContactLine(Token contactId) {
            this.contactId = contactId;
            this.results = new LinkedList<>();
        }

        public void setDetails(String name, String photo) {
            this.name = name;
            this.photoId = photo;
        }

        public ContactLine(DataInput dataInput) {
            ByteReader reader = (ByteReader)dataInput;
            this.contactId = reader.readId();
            this.name = reader.readString();
            this.photoId = reader.readString();

            this.results = new LinkedList<>();
            int optionCount = reader.readInt();
            for (int i = 0; i < optionCount; i++) {
                // Each option was written as a nested message, so it is read as a separate buffer
                // and decoded by OptionResult's own reader constructor.
                this.results.add(new OptionResult(reader.readBuffer()));
            }
        }
    }
}
