/*
 * Wraps a list of contact-data entries and writes them to a binary packet. The packet holds a
 * count followed by one nested message per contact, each built from that contact's own toLine.
 */
package com.weltatix.dto.http.web.home;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;
import app.binary.PacketBuilder;
import app.serialization.JsonEntity;

import com.weltatix.dto.sig.DtoSigContactData;

import java.util.List;

public class DtoContactDataList extends JsonEntity {
    public List<DtoSigContactData> contacts;

    public static DtoContactDataList create(List<DtoSigContactData> contacts) {
        DtoContactDataList e = new DtoContactDataList();
        e.contacts = contacts;
        return e;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker line) {
        PacketBuilder packetBuilder = (PacketBuilder) line;
        // contacts must be non-null; an empty list writes only the zero count.
        packetBuilder.appendInt(contacts.size());
        if (((DebugConfig) ActivityLauncher.jsonLogger).verbose) {
            packetBuilder.appendField("contactsSize", contacts.size());
        }

        for (DtoSigContactData c : contacts) {
            // The cast below assumes that each contact's toLine returns a PacketBuilder, because
            // describe is called on it for verbose logging.
            ProtocolMarker contactLine = c.toLine();
            packetBuilder.appendMessage(contactLine);
            if (((DebugConfig) ActivityLauncher.jsonLogger).verbose) {
                packetBuilder.appendField("contact", ((PacketBuilder)contactLine).describe());
            }
        }
        return packetBuilder;
    }
}
